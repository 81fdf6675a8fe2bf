// Stand-in for the Kingdee Cosmic platform class kd.bos.workflow.api.BizProcessStatus: where a bill's process stands.
package kd.bos.workflow.api;

public class BizProcessStatus {
    private final String currentNodeName;
    private final String participantName;

    public BizProcessStatus(String currentNodeName, String participantName) {
        this.currentNodeName = currentNodeName;
        this.participantName = participantName;
    }

    public String getCurrentNodeName() {
        return currentNodeName;
    }

    public String getParticipantName() {
        return participantName;
    }
}
