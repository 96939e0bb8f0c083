package kd.laver.dfa.agent.agents.fireport.entity;

/**
 * One message sent to the model: its role and its text.
 */
public class LLmMessage {

    private final MessageRole type;

    private final String content;

    public LLmMessage(MessageRole type, String content) {
        this.type = type;
        this.content = content;
    }

    public MessageRole getType() {
        return type;
    }

    public String getContent() {
        return content;
    }
}
