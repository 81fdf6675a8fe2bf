/*
 * Lazily creates one shared publisher for the bill data-init queue in the fi region and hands the
 * same instance to every caller.
 */
package kd.fi.dhc.factory;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

/**
 * 消息发布者工厂
 */
public class PublisherFactory {
    /** 报账单据数据初始化队列（消费者 BillDataInitConsumer） */
    private static final String REGION = "fi";
    private static final String BILL_DATA_INIT_QUEUE = "fi.dhc.billdatainit";

    private static MessagePublisher billDataInitPub;

    /**
     * 报账单据数据初始化消息发布者，调用方不关闭，全局共用一个
     *
     * @return MessagePublisher
     */
    public static synchronized MessagePublisher getBillDataInitPub() {
        // The method is synchronized, so concurrent first calls cannot both see null and create
        // two publishers.
        if (billDataInitPub == null) {
            billDataInitPub = MQFactory.get().createSimplePublisher(REGION, BILL_DATA_INIT_QUEUE);
        }
        return billDataInitPub;
    }
}
