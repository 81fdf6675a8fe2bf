// Stand-in for the Kingdee Cosmic platform class kd.bos.servicehelper.workflow.WorkflowServiceHelper: reads kd.bos.standin.Workflow.
package kd.bos.servicehelper.workflow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.standin.Workflow;
import kd.bos.workflow.api.BizProcessStatus;

public class WorkflowServiceHelper {
    public static boolean inProcess(String businessKey) {
        return Workflow.status(businessKey) != null;
    }

    public static void viewFlowchartWithEntityNumber(String pageId, String entityNumber, Object businessKey) {
        String key = String.valueOf(businessKey);
        if (!inProcess(key)) {
            throw new KDBizException("单据" + key + "没有流程实例。");
        }
        Workflow.showFlowchart(pageId, entityNumber, key);
    }

    public static Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] businessKeys) {
        Map<String, List<BizProcessStatus>> result = new HashMap<>();
        for (String key : businessKeys) {
            BizProcessStatus status = Workflow.status(key);
            if (status != null) {
                result.put(key, List.of(status));
            }
        }
        return result;
    }
}
