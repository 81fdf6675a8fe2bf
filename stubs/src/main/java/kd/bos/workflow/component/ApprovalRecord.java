// Stand-in for the Kingdee Cosmic platform class kd.bos.workflow.component.ApprovalRecord: the approval record control of a bill.
package kd.bos.workflow.component;

import java.util.Map;

import kd.bos.form.control.Control;

public class ApprovalRecord extends Control {
    public void setParameters(Map<String, Object> parameters) {
        setState("parameters", parameters);
    }
}
