/*
 * Consumes queue messages that ask to initialise one bill type's data for one day. A distributed
 * cache keeps the same bill-and-day pair from being processed twice at the same time. It then
 * queries the IDs of that type's bills created in the 24 hours from the init date and hands them
 * to the data synchronisation executor. It adds the counts to the newest init record for that bill
 * type, and when the record's counted total reaches its expected total, it closes the record and
 * sets the bill type's overall init status. The cache key is held in a field between onMessage and
 * clearCache and is removed once the attempt ends, whether it succeeded or failed.
 */
package kd.fi.dhc.consumer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.dhc.constant.EntityField;
import kd.fi.dhc.dto.BillDataInitMessage;
import kd.fi.dhc.enums.DataSynTypeEnum;
import kd.fi.dhc.enums.InitExeStatusEnum;
import kd.fi.dhc.executor.DataSynchronizationExecutor;
import kd.fi.dhc.service.InitDataExceptionService;
import kd.fi.hdc.cache.DhcDistributeCache;

import org.apache.commons.lang3.time.DateUtils;

/**
 * @description: 处理【我的报账系统单据维护初始化】的消息：添加单据数据
 */
public class BillDataInitConsumer implements MessageConsumer {

    private static final Log log = LogFactory.getLog(BillDataInitConsumer.class);
    /**
     * Query name passed to ORM.queryDataSet for the ID lookup in initBillData.
     */
    private static final String ALGO_KEY = "fi.dhc.BillDataInitConsumer";
    /**
     * Set in onMessage and read by clearCache, so it holds the key of the message being handled:
     * billMetaNumber, an underscore, then the init day as yyyy-MM-dd.
     */
    private String cacheKey;

    @Override
    public void onMessage(Object msg, String msgId, boolean isResend, MessageAcker ack) {
        log.debug("成功进入报账数据初始化消费者实现类:"+this.getClass().getName()+"，mq传入消息: "+msg+", msgId: "+msgId+", is resend: "+isResend);
        if (StringUtils.isEmpty(msg.toString())) {
            log.debug("消息队列中 message 为空,不用消费");
            ack.ack(msgId);
            return;
        }
        if (msg instanceof BillDataInitMessage) {
            BillDataInitMessage message = (BillDataInitMessage) msg;
            String billMetaNumber = message.getBillMetaNumber();
            Date initDate = message.getInitDate();
            String initDateStr = getSdf().format(initDate);

            //判断是否存在当前单据编码和初始化日期构成的集合：初始化后（同步数据），清空缓存
            cacheKey = billMetaNumber+"_"+initDateStr;
            // The cache value is a JSON array of keys for the bill-and-day pairs being initialised
            // now; a missing entry means none are in progress.
            String cacheJson = DhcDistributeCache.get("cache_init_bill_and_date");
            if (cacheJson == null) {
                //不存在：创建新数据，根据billMetaNumber+"_"+initDateStr，存入缓存
                log.debug("缓存中不存在单据编码和初始化日期构成的集合，创建新数据：["+cacheKey+"]");
                Set<String> cacheSet = new HashSet(16);
                cacheSet.add(cacheKey);
                cacheJson = SerializationUtils.toJsonString(cacheSet);
                DhcDistributeCache.put("cache_init_bill_and_date", cacheJson);
            } else {
                //存在：
                Set<String> cacheSet = SerializationUtils.fromJsonString(cacheJson, Set.class);
                // A key already present means the same bill type and day is already being handled,
                // so this message is acked and dropped; the key leaves the set in clearCache once
                // that run ends.
                if (cacheSet.contains(cacheKey)) {
                    log.debug("缓存中存在数据：["+cacheKey+"]，不再处理");
                    ack.ack(msgId);
                    return;
                } else {
                    log.debug("缓存中存在单据编码和初始化日期构成的集合，但是不存在该cacheKey["+cacheKey+"]，更新数据");
                    cacheSet.add(cacheKey);
                    DhcDistributeCache.remove("cache_init_bill_and_date");
                    cacheJson = SerializationUtils.toJsonString(cacheSet);
                    DhcDistributeCache.put("cache_init_bill_and_date", cacheJson);
                }
            }

            initBillData(billMetaNumber, initDate);
            ack.ack(msgId);
        } else {
            log.error("消息队列中 message 类型不匹配: "+BillDataInitMessage.class.getName());
            ack.ack(msgId);
        }
    }

    /**
     * 执行报账单据初始化
     * @param initDate 初始化时间
     */
    private void initBillData(String billMetaNumber, Date initDate) {
        // The window is [initDate, initDate + 1 day), so a midnight init date covers exactly that
        // calendar day.
        Date nextDay = DateUtils.addDays(initDate, 1);
        QFilter qFilter1 = new QFilter("createtime", ">=", initDate);
        QFilter qFilter2 = new QFilter("createtime", "<", nextDay);
        QFilter qFilter3;
        //fa_dispatch_in 单据只同步状态为C和D的
        if ("fa_dispatch_in".equals(billMetaNumber)) {
            String[] billStatus = {"C", "D"};
            qFilter3 = new QFilter("billstatus", "in", billStatus);
        } else {
            // For other bill types no status filter is added, leaving only the two createtime
            // bounds.
            qFilter3 = null;
        }

        //获取当前报账单据初始化日期创建单据的ID数据
        Set<Object> idSet = new HashSet<>();
        // Only the id column is read; the set drops duplicate ids, and its size is the count later
        // added to the init record.
        try (DataSet ds = ORM.create().queryDataSet(ALGO_KEY,billMetaNumber,"id",new QFilter[]{qFilter1,qFilter2,qFilter3}) ) {
            ds.forEach(row -> idSet.add(row.get(0)));
        }

        int initDataSize = idSet.size();

        try{
            // With no bills that day, nothing is synced and the record is not touched, but the
            // finally block still runs, so the cache key is still cleared.
            if(initDataSize < 1){
                return;
            }
            //调用数据同步执行器去执行数据同步流程
            DataSynchronizationExecutor executor = new DataSynchronizationExecutor(billMetaNumber, idSet, DataSynTypeEnum.SYN_DATA);
            executor.execute();
            //初始化成功
            updateTableAfterInit(billMetaNumber, initDataSize,true, initDate);
        }catch(Throwable th) {
            //初始化失败
            updateTableAfterInit(billMetaNumber, initDataSize,false, initDate);
            //记录异常
            recordErrorException(billMetaNumber, initDate, th);
            // The throwable is logged and not rethrown, so onMessage still acks the message and
            // other days of the same init can go on.
            log.error(billMetaNumber +"->"+ getSdf().format(initDate) + initDataSize +"，保存我的报账数据时发生异常，初始化将继续进行", th);
        }finally {
            clearCache();
        }
    }

    /**
     * 更新初始化记录表和单据初始化表信息
     */
    private void updateTableAfterInit(String billMetaNumber, int billAmount, boolean isSuccess, Date initDate) {
        QFilter qFilter = new QFilter("bill.number", "=", billMetaNumber);
        // The newest dhc_datainitrecord row for this bill type (createtime descending) is the one
        // updated; with none, the method logs and returns before touching dhc_billdatainit.
        DynamicObject[] recordArr = BusinessDataServiceHelper.load("dhc_datainitrecord", EntityField.buildSelectField(
                "exestatus","finishtime", "billtotal", "initamount", "saveamount", "failuretime_tag", "createtime"),
                new QFilter[]{qFilter}, "createtime desc");
        if (recordArr.length == 0) {
            log.error("更新[dhc_datainitrecord]发生异常：未查到单据元数据编码为【" + billMetaNumber + "】的记录！");
            return;
        }
        DynamicObject record = recordArr[0];
        int billTotal = record.getInt("billtotal");
        int initAmount = record.getInt("initamount");
        int successAmount = record.getInt("saveamount");
        // initamount counts every bill attempted and saveamount only those from successful days,
        // so their difference is the number of bills in failed batches.
        record.set("initamount", (initAmount + billAmount));
        if (isSuccess) {
            record.set("saveamount", (successAmount + billAmount));
        } else {
            String initDateStr = getSdf().format(initDate);
            String failureTimeTag = record.getString("failuretime_tag");
            // The tag is a comma-separated list of failed init days: an empty tag becomes just
            // this day, otherwise ", " and the day are appended.
            if (failureTimeTag.length() > 0) {
                failureTimeTag += ", "+initDateStr;
            } else {
                failureTimeTag = initDateStr;
            }
            record.set("failuretime_tag", failureTimeTag);
        }
        //表明报账系统单据需要初始化的数据已经完全导入完毕
        boolean isInitFinish = billTotal <= (initAmount + billAmount);
        // Example: billtotal 100, initamount 90 and a batch of 10 gives 100 <= 100, so the record
        // closes with billtotal 100; with 98 and a batch of 7 it closes and billtotal becomes 105.
        if (isInitFinish) {
            String failureTimeTag = record.getString("failuretime_tag");
            if (failureTimeTag.length() > 0) {
                // Any failed day, even when other days were saved, marks the record as a failure.
                record.set("exestatus", InitExeStatusEnum.EXE_FAILURE.getValue());
            } else {
                record.set("exestatus", InitExeStatusEnum.EXE_SUCCESS.getValue());
            }
            //记录结束时间
            record.set("finishtime", new Date());
            //当初始化完成时需要将当前实际初始化的数据，覆盖总体数量
            record.set("billtotal", (initAmount + billAmount));
        }
        SaveServiceHelper.save(new DynamicObject[]{record});


        //更新我的报账系统单据维护基本参数表
        if (isInitFinish) {
            Date beginTime = record.getDate("createtime");
            Date finishTime = record.getDate("finishtime");
            // The bill type's parameter row is loaded through the cache with the same bill.number
            // filter used for the record.
            DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache("dhc_billdatainit", new QFilter[]{qFilter});
            dyn.set("initbegintime", beginTime);
            dyn.set("initfinishtime", finishTime);
            String failureTimeTag = record.getString("failuretime_tag");
            // saveamount is reread from the record so it includes this batch when it succeeded.
            successAmount = record.getInt("saveamount");
            if (failureTimeTag.isEmpty()) {
                //无失败日期
                dyn.set("initstatus", "D");
            } else if (successAmount > 0) {
                //有失败日期，但部分成功
                dyn.set("initstatus", "C");
            } else {
                //全部失败
                dyn.set("initstatus", "E");
            }
            SaveServiceHelper.save(new DynamicObject[]{dyn});
        }

    }

    /**
     * 清空缓存
     */
    private void clearCache() {
        // Reloads the shared set instead of reusing the one read in onMessage, so keys added by
        // other messages since then are kept; it writes nothing when the entry or this key is
        // already gone.
        String cacheJson = DhcDistributeCache.get("cache_init_bill_and_date");
        if (cacheJson == null) {
            return;
        }
        Set<String> cacheSet = SerializationUtils.fromJsonString(cacheJson, Set.class);
        if (!cacheSet.contains(cacheKey)) {
            return;
        }
        cacheSet.remove(cacheKey);
        cacheJson = SerializationUtils.toJsonString(cacheSet);
        DhcDistributeCache.remove("cache_init_bill_and_date");
        DhcDistributeCache.put("cache_init_bill_and_date", cacheJson);
    }

    /**
     * 发生异常记录异常
     * @param errorDate 异常时间
     * @param th 异常
     */
    private void recordErrorException(String entityNumber, Date errorDate, Throwable th) {
        // The exception is saved with the bill type, this class and onMessage as its source, the
        // localised message, and a JSON map holding only errorDate.
        String errorDateStr = getSdf().format(errorDate);
        String errorMsg = String.format(
                ResManager.loadKDString("初始化创建时间为%2s的%1s单，同步数据异常。",
                        "BillDataInitConsumer_0", "fi-dhc-formplugin", new Object[0]), errorDateStr, entityNumber);
        Map<String,String> args = new HashMap<>(1);
        args.put("errorDate", errorDateStr);
        String argsString = SerializationUtils.toJsonString(args);
        InitDataExceptionService exService = new InitDataExceptionService();
        exService.saveException(entityNumber, "BillDataInitConsumer", "onMessage",
                th, errorMsg, argsString, true);
    }

    /**
     * A new formatter is made on each call because SimpleDateFormat keeps mutable state and is not
     * thread-safe.
     */
    private SimpleDateFormat getSdf(){
        return new SimpleDateFormat("yyyy-MM-dd");
    }
}
