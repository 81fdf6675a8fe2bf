/*
 * Builds one dhc_initexceptionrecord row from a caught exception and saves it straight away. The
 * entity, class, method, message, re-run arguments json and re-run flag are copied as given. The
 * throwable's full stack trace is stored as text, and the current time is stamped as createtime,
 * which RecordExceptionUtil.deleteAll later filters on.
 */
package kd.fi.dhc.service;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 初始化数据异常服务：记录初始化失败的异常（dhc_initexceptionrecord），供排查和按参数重新执行
 */
public class InitDataExceptionService {

    /**
     * 保存异常记录，独立事务，不受调用方回滚影响
     *
     * @param entityNumber 单据元数据编码
     * @param className    类名
     * @param methodName   方法名
     * @param th           异常
     * @param errorMsg     异常信息
     * @param argsJson     重新执行的参数json
     * @param flag         是否可重新执行
     */
    public void saveException(String entityNumber, String className, String methodName, Throwable th,
                              String errorMsg, String argsJson, boolean flag) {
        StringWriter stackTrace = new StringWriter();
        // th must not be null; the trace is written into the StringWriter so it can be stored in a
        // text field.
        th.printStackTrace(new PrintWriter(stackTrace));
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("dhc_initexceptionrecord");
        record.set("entitynumber", entityNumber);
        record.set("classname", className);
        record.set("methodname", methodName);
        record.set("errormsg", errorMsg);
        record.set("stacktrace", stackTrace.toString());
        record.set("argsjson", argsJson);
        record.set("flag", flag);
        record.set("createtime", new Date());
        try (TXHandle tx = TX.requiresNew()) {
            SaveServiceHelper.save(new DynamicObject[]{record});
        }
    }
}
