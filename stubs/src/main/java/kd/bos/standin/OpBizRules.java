// Stand-in internals: operation business-rule sets, per bill and rule, the operations that run the rule; after such an
// operation, the plug-in that the rule's registration (opbizrule/*.json: {id, plugin}) names runs on the operated data.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;

public class OpBizRules {
    private static final Map<String, List<String>> SETS = new ConcurrentHashMap<>();
    /** the rule registrations of opbizrule/*.json, read once */
    private static final List<JSONObject> RULES = Classpath.jsonFiles("opbizrule");

    public static void add(String entityNumber, String ruleId, List<String> opKeys) {
        SETS.compute(entityNumber + "/" + ruleId, (k, ops) -> {
            List<String> all = ops == null ? new ArrayList<>() : new ArrayList<>(ops);
            opKeys.stream().filter(op -> !all.contains(op)).forEach(all::add);
            return all;
        });
    }

    public static void remove(String entityNumber, String ruleId) {
        SETS.remove(entityNumber + "/" + ruleId);
    }

    /** the operations of entityNumber that run rule ruleId (empty when none) */
    public static List<String> opKeys(String entityNumber, String ruleId) {
        return Collections.unmodifiableList(SETS.getOrDefault(entityNumber + "/" + ruleId, List.of()));
    }

    /** Operation opKey of entityNumber succeeded: each rule bound to it runs its plug-in on the operated data entities. */
    public static void run(String entityNumber, String opKey, DynamicObject[] dataEntities) {
        RULES.stream().filter(rule -> opKeys(entityNumber, rule.getString("id")).contains(opKey))
            .map(rule -> Classpath.newInstance(rule.getString("plugin"), AbstractOperationServicePlugIn.class))
            .forEach(plugin -> plugin.afterExecuteOperationTransaction(new AfterOperationArgs(dataEntities)));
    }
}
