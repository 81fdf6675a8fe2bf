// Stand-in for the Kingdee Cosmic platform class kd.bos.bill.AbstractBillPlugIn: the base of bill form plug-ins.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
}
