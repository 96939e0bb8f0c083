package kd.laver.dfa.common.chat.enums;

/**
 * Status of a step, a message or a whole chat turn.
 */
public enum StatusType {
    PENDING("pending"),
    LOADING("loading"),
    SUCCESS("success"),
    ERROR("error");

    private final String value;

    StatusType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
