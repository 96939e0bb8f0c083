package kd.laver.dfa.agent.mservice.workflow.model;

import kd.laver.dfa.agent.chat.enums.ResultActionType;

/**
 * One action of a workflow callback: its type and its data.
 */
public class ActionVO<T> {

    private ResultActionType type;

    private T data;

    public ResultActionType getType() {
        return type;
    }

    public void setType(ResultActionType type) {
        this.type = type;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
