// Stand-in for the Kingdee Cosmic platform interface kd.bos.mq.MessageAcker: acknowledges a consumed message.
package kd.bos.mq;

public interface MessageAcker {
    void ack(String messageId);
}
