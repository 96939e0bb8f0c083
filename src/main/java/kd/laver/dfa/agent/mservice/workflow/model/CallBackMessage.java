package kd.laver.dfa.agent.mservice.workflow.model;

import java.util.List;

/**
 * A workflow callback: the model session it belongs to and its actions.
 */
public class CallBackMessage {

    private String chatSessionId;

    private List<ActionVO> actionList;

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public List<ActionVO> getActionList() {
        return actionList;
    }

    public void setActionList(List<ActionVO> actionList) {
        this.actionList = actionList;
    }
}
