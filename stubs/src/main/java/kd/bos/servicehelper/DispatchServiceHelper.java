// Stand-in for the Kingdee Cosmic platform class kd.bos.servicehelper.DispatchServiceHelper: calls another app's service;
// here only ssc/task KnowledgeService.deleteById, answered as ServiceResult JSON.
package kd.bos.servicehelper;

import com.alibaba.fastjson.JSON;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bd.mircoservice.result.ServiceResult;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        ServiceResult<Void> result = new ServiceResult<>();
        if (!QueryServiceHelper.exists("som_knowledge_info", params[0])) {
            result.setMessage("知识问答不存在或已被删除：" + params[0]);
        } else {
            DeleteServiceHelper.delete("som_knowledge_info", new QFilter[] {new QFilter("id", "=", params[0])});
            result.setSuccess(true);
        }
        return JSON.toJSONString(result);
    }
}
