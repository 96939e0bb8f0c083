package kd.laver.dfa.common.chat.command;

/**
 * Command part of a chat request: its type and its content, a JSON text whose shape depends on
 * the type.
 */
public class ChatCommand {

    private ChatCommandType type;

    private String content;

    public ChatCommandType getType() {
        return type;
    }

    public void setType(ChatCommandType type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
