// Stand-in for the Kingdee Cosmic platform class kd.bos.mq.MQFactory: publishers of the queues bound in mq/*.json.
package kd.bos.mq;

import kd.bos.standin.Mq;

public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return Mq.publisher(region, queue);
    }
}
