// Stand-in internal: the message queues bound in mq/*.json ({region, queue, consumer}); each queue delivers its messages in order
// to one consumer instance on its own worker thread, and every ack is recorded.
package kd.bos.standin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONObject;

import kd.bos.mq.MessageConsumer;
import kd.bos.mq.MessagePublisher;

public final class Mq {
    private static final Map<String, MessagePublisher> QUEUES = new ConcurrentHashMap<>();
    private static final List<String> ACKED = new CopyOnWriteArrayList<>();
    private static final AtomicLong SEQ = new AtomicLong();

    private Mq() {
    }

    public static MessagePublisher publisher(String region, String queue) {
        return QUEUES.computeIfAbsent(region + "/" + queue, key -> open(region, queue));
    }

    /** The ids of all acked messages, in ack order ("queue#n"). */
    public static List<String> acked() {
        return List.copyOf(ACKED);
    }

    private static MessagePublisher open(String region, String queue) {
        JSONObject binding = Classpath.jsonFiles("mq").stream()
                .filter(b -> region.equals(b.getString("region")) && queue.equals(b.getString("queue")))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no MQ binding in mq/*.json for " + region + "/" + queue));
        MessageConsumer consumer = Classpath.newInstance(binding.getString("consumer"), MessageConsumer.class);
        ExecutorService worker = Executors.newSingleThreadExecutor(Threads.factory("mq-" + queue));
        return message -> {
            String id = queue + "#" + SEQ.incrementAndGet();
            worker.execute(Threads.track(() -> consumer.onMessage(message, id, false, ACKED::add)));
        };
    }
}
