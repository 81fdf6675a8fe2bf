// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.plugin.AbstractOperationServicePlugIn: the plug-in of an
// operation business rule, called after a bound operation's transaction (kd.bos.standin.OpBizRules).
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.AfterOperationArgs;

public abstract class AbstractOperationServicePlugIn {

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
