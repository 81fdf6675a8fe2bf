/*
 * Scheduled task that deletes records through RecordExceptionUtil.deleteAll, passing as the cutoff
 * local midnight of the day three calendar months before the run, and logs how long the run took
 * in milliseconds.
 */
package kd.fi.dhc.schedule;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.dhc.util.RecordExceptionUtil;

/**
 * 删除三个月前的记录
 *
 */
public class RecordExceptionClearScheduler extends AbstractTask {

    private static final Log log = LogFactory.getLog(RecordExceptionClearScheduler.class);

    /**
     * 定时任务入口
     *
     * @param requestContext 请求上下文
     * @param map            封装的参数信息
     * @throws KDException 任务执行失败将抛出异常
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        log.info("RecordExceptionClearSchduler excute start...");
        Long start = System.currentTimeMillis();

        Calendar c = Calendar.getInstance();
        // Calendar clamps the day of month, so a run on 31 May gives the last day of February; the
        // four set calls below then truncate that day to 00:00:00.000.
        c.add(Calendar.MONTH, -3);
        c.set(Calendar.HOUR_OF_DAY, 0);//当前时间的时
        c.set(Calendar.MINUTE, 0);//当前时间的分
        c.set(Calendar.SECOND, 0);//当前时间的秒
        c.set(Calendar.MILLISECOND, 0);//当前时间的毫秒


        Date threeMonthAgoDay = c.getTime();//三个月前的日子

        RecordExceptionUtil.deleteAll(threeMonthAgoDay);

        Long end = System.currentTimeMillis();
        log.info("RecordExceptionClearSchduler excute end.cost" + (end - start) + "ms.");
    }


}
