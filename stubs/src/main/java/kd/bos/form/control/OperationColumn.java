// Stand-in for the Kingdee Cosmic platform class kd.bos.form.control.OperationColumn: an operation column of an entry grid.
package kd.bos.form.control;

public class OperationColumn extends Control {
}
