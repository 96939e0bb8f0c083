/*
 * Holds the title and text of one thinking card as two mutable strings, both null until set.
 */
package kd.laver.dfa.common.chat.think;

/**
 * Title and text of a thinking card.
 */
public class ThinkData {

    private String title;

    private String text;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
