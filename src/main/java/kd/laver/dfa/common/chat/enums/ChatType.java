package kd.laver.dfa.common.chat.enums;

/**
 * Kind of a chat request. A request of any other type is plain text.
 */
public enum ChatType {
    /**
     * 命令：请求带有 command
     */
    COMMAND("command");

    private final String value;

    ChatType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
