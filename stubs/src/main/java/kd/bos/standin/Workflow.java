// Stand-in internal: the workflow state: the bills in a process (by business key = bill id) and the flowcharts shown per page.
package kd.bos.standin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.workflow.api.BizProcessStatus;

public final class Workflow {
    private static final Map<String, BizProcessStatus> PROCESSES = new ConcurrentHashMap<>();
    private static final Map<String, List<String>> SHOWN = new ConcurrentHashMap<>();

    /** Puts the bill in a process, standing at the given node with the given participant (blank: none). */
    public static void start(Object billId, String nodeName, String participantName) {
        PROCESSES.put(String.valueOf(billId), new BizProcessStatus(nodeName, participantName));
    }

    public static void end(Object billId) {
        PROCESSES.remove(String.valueOf(billId));
    }

    public static BizProcessStatus status(String businessKey) {
        return PROCESSES.get(businessKey);
    }

    /** The flowcharts shown on a page, as "entityNumber:businessKey". */
    public static List<String> flowcharts(String pageId) {
        return List.copyOf(SHOWN.getOrDefault(pageId, List.of()));
    }

    public static void showFlowchart(String pageId, String entityNumber, String businessKey) {
        SHOWN.computeIfAbsent(pageId, k -> new CopyOnWriteArrayList<>()).add(entityNumber + ":" + businessKey);
    }
}
