/*
 * Deletes the exception records InitDataExceptionService saved whose createtime is strictly before
 * the given time; records stamped at that exact time stay.
 */
package kd.fi.dhc.util;

import java.util.Date;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 初始化异常记录工具
 */
public class RecordExceptionUtil {
    /**
     * 删除指定时间之前创建的异常记录
     *
     * @param before 时间点
     */
    public static void deleteAll(Date before) {
        DeleteServiceHelper.delete("dhc_initexceptionrecord", new QFilter[]{new QFilter("createtime", "<", before)});
    }
}
