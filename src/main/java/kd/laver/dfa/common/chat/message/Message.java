package kd.laver.dfa.common.chat.message;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One chat message or card: its type, its payload and its own status (the end of one card or
 * stream, not of the turn).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Message {

    private String type;

    private Object data;

    private String status;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
