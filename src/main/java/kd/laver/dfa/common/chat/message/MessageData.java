/*
 * Wraps the text of one message in a single mutable field; the no-argument constructor leaves it
 * null.
 */
package kd.laver.dfa.common.chat.message;

/**
 * Text payload of a message.
 */
public class MessageData {

    private String text;

    public MessageData() {
    }

    public MessageData(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
