package kd.laver.dfa.common.chat.think;

/**
 * A "deep thinking" card: its status (StatusType value) and its content.
 */
public class Think {

    private String status;

    private ThinkData data;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public ThinkData getData() {
        return data;
    }

    public void setData(ThinkData data) {
        this.data = data;
    }
}
