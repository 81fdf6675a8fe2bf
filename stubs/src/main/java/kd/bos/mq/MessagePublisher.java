// Stand-in for the Kingdee Cosmic platform interface kd.bos.mq.MessagePublisher: puts a message on its queue.
package kd.bos.mq;

public interface MessagePublisher {
    void publish(Object message);
}
