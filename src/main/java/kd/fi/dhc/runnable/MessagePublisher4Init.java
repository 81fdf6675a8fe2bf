/*
 * Reads a list of bill-init jobs from the distributed cache. For each job it publishes one
 * BillDataInitMessage per calendar day, from the job's start time through its finish time, pausing
 * 300 ms after each message. A job whose times cannot be parsed is logged and skipped. If the
 * thread is interrupted during a pause, the job is marked failed, an exception record is saved,
 * and publishing stops. Once the job loop ends, including after an interruption, the cache entry
 * is removed.
 */
package kd.fi.dhc.runnable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.dhc.dto.BillDataInitMessage;
import kd.fi.dhc.factory.PublisherFactory;
import kd.fi.dhc.service.InitDataExceptionService;
import kd.fi.dhc.util.DataInitStatusUtil;
import kd.fi.dhc.util.DataSynchronizationUtil;
import kd.fi.hdc.cache.DhcDistributeCache;

import org.apache.commons.lang3.time.DateUtils;

/**
 * 报账单据数据初始化消息生产者
 */
public class MessagePublisher4Init implements Runnable {
    private static Log log = LogFactory.getLog(MessagePublisher4Init.class);

    @Override
    public void run() {
        // 取出数据
        List<Map<String, Object>> billDataList = getBillDataFromCache();
        // 获取消息发布者
        MessagePublisher dataInitPublisher = PublisherFactory.getBillDataInitPub();
        // 循环遍历每个分录号，开始和结束时间内为创建时间的所有单据，到消息队列中
        for (Map<String, Object> billData : billDataList) {
            // Each cached job holds the bill metadata number plus start and finish times as
            // strings in yyyy-MM-dd HH:mm:ss form.
            String billMetaNumber = (String) billData.get("cache_bill_meta_number");
            Date initDate, finishTime;
            try {
                String pattern = "yyyy-MM-dd HH:mm:ss";
                String startTimeStr = (String) billData.get("cache_start_time");
                initDate = DateUtils.parseDate(startTimeStr, pattern);
                String finishTimeStr = (String) billData.get("cache_finish_time");
                finishTime = DateUtils.parseDate(finishTimeStr, pattern);
            } catch (ParseException e) {
                log.error("报账数据初始化发生异常，格式化起止时间出错！", e);
                continue;
            }
            // 循环遍历每天的创建的日期
            try {
                // Dates are compared after truncating to the day, so the finish day is included. A
                // start on day 1 at 15:00 and a finish on day 3 at 08:00 send three messages, for
                // days 1, 2 and 3, each carrying 15:00 as its time of day.
                while (DateUtils.truncatedCompareTo(initDate, finishTime, Calendar.DATE) <= 0) {
                    BillDataInitMessage msg = new BillDataInitMessage(billMetaNumber, initDate);
                    dataInitPublisher.publish(msg);
                    initDate = DateUtils.addDays(initDate, 1);
                    //为避免堆积，休眠300毫秒
                    Thread.sleep(300);
                }
            } catch (InterruptedException e) {
                // 记录错误信息
                String billId = DataSynchronizationUtil.getBillIdByBillMetaNumber(billMetaNumber);
                // The failure status is written on the bill record found by the metadata number,
                // not on the job itself.
                DynamicObject dym = DataInitStatusUtil.setStatusAsExFail(billId);
                SaveServiceHelper.update(dym);
                // By this point initDate has already been advanced past the last published day, so
                // the recorded date is the first day that was not sent.
                recordErrorException(billMetaNumber, initDate, e);
                log.error("报账数据初始化发生异常，消息发送队列出错！", e);
                // 恢复中断状态，停止发送
                Thread.currentThread().interrupt();
                // The break ends the outer loop, so jobs not yet reached are not published either.
                break;
            }
        }
        // 清除缓存数据
        clearCache();
    }

    private List<Map<String, Object>> getBillDataFromCache() {
        String billDataJson = DhcDistributeCache.get("cache_bill_data_4_init");
        return (List<Map<String, Object>>) SerializationUtils.fromJsonString(billDataJson, List.class);
    }

    private void clearCache() {
        DhcDistributeCache.remove("cache_bill_data_4_init");
    }

    /**
     * 记录错误日志
     */
    private void recordErrorException(String entityNumber, Date errorDate, Exception e) {
        // SimpleDateFormat keeps internal state, so a new instance is built on each call rather
        // than shared.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String errorMsg = String.format(
                ResManager.loadKDString("初始化%1s单创建时间为%2s的数据，发送mq消息异常。",
                        "MessagePublisher4Init_0", "fi-dhc-formplugin", new Object[0]), entityNumber, sdf.format(errorDate));
        // The failed day is saved as JSON under startDate, together with the consumer name
        // BillDataInitConsumer and method onMessage.
        HashMap<String, java.util.Date> args = new HashMap<>(1);
        args.put("startDate", errorDate);
        String argsString = SerializationUtils.toJsonString(args);
        InitDataExceptionService exService = new InitDataExceptionService();
        exService.saveException(
                entityNumber,
                "BillDataInitConsumer",
                "onMessage",
                e,
                errorMsg,
                argsString,
                true);
    }
}
