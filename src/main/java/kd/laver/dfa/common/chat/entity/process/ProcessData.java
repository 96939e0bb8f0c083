/*
 * Holds the title, type, text and status of one entry under a step as a mutable bean of four
 * strings.
 */
package kd.laver.dfa.common.chat.entity.process;

/**
 * One text entry under a progress step.
 */
public class ProcessData {

    private String title;

    private String type;

    private String text;

    private String status;

    /**
     * Leaves every field null until its setter is called.
     */
    public ProcessData() {
    }

    /**
     * Takes the arguments in the order title, type, text, status. All four are strings, so
     * swapping two of them still compiles.
     */
    public ProcessData(String title, String type, String text, String status) {
        this.title = title;
        this.type = type;
        this.text = text;
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
