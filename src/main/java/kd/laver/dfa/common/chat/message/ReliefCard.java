package kd.laver.dfa.common.chat.message;

/**
 * Header card shown above an answer.
 */
public class ReliefCard {

    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
