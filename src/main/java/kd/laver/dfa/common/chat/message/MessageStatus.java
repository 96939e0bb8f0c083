package kd.laver.dfa.common.chat.message;

import kd.laver.dfa.common.chat.enums.StatusType;

/**
 * Status of one message; the values are those of StatusType.
 */
public enum MessageStatus {
    SUCCESS(StatusType.SUCCESS.getValue());

    private final String value;

    MessageStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
