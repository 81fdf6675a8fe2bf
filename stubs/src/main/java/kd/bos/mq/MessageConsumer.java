// Stand-in for the Kingdee Cosmic platform interface kd.bos.mq.MessageConsumer: receives the messages of a bound queue.
package kd.bos.mq;

public interface MessageConsumer {
    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
