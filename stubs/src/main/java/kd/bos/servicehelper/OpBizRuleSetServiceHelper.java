// Stand-in for the Kingdee Cosmic platform class kd.bos.servicehelper.OpBizRuleSetServiceHelper: the operations of a
// bill that run an operation business rule, kept in kd.bos.standin.OpBizRules.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.standin.OpBizRules;

public class OpBizRuleSetServiceHelper {

    /** adds opKeys to the operations of entityNumber that run rule ruleId */
    public static void saveOpBizRuleSet(String entityNumber, String ruleId, List<String> opKeys) {
        OpBizRules.add(entityNumber, ruleId, opKeys);
    }

    public static void deleteOpBizRuleSet(String entityNumber, String ruleId) {
        OpBizRules.remove(entityNumber, ruleId);
    }

    /** rules are read from the store itself: no cache to clear */
    public static void clearCache() {
    }
}
