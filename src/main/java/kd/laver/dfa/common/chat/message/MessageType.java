package kd.laver.dfa.common.chat.message;

/**
 * Type of a recorded chat message.
 */
public enum MessageType {
    /**
     * 文本消息
     */
    TEXT("text"),
    /**
     * 简报卡片
     */
    BRIEF_REPORT("brief_report");

    private final String value;

    MessageType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
