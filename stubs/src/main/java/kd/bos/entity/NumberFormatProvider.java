// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.NumberFormatProvider: number formats of an export (unused here).
package kd.bos.entity;

public class NumberFormatProvider {
}
