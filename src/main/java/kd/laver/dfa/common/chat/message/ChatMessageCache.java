package kd.laver.dfa.common.chat.message;

/**
 * Cache entry of the answer being built for one chat turn.
 */
public class ChatMessageCache {

    private ChatMessage message = new ChatMessage();

    /**
     * Never null.
     */
    public ChatMessage getMessage() {
        if (message == null) {
            message = new ChatMessage();
        }
        return message;
    }

    public void setMessage(ChatMessage message) {
        this.message = message == null ? new ChatMessage() : message;
    }
}
