package kd.laver.dfa.agent.chat.entity.intention;

/**
 * Answer of the routing model: the code of the chosen intention.
 */
public class IntentionResult {

    private String intentionCode;

    public String getIntentionCode() {
        return intentionCode;
    }

    public void setIntentionCode(String intentionCode) {
        this.intentionCode = intentionCode;
    }
}
