package kd.laver.dfa.common.enums;

/**
 * General prompts of the model service. Callers pass the real instructions in the prompt
 * variable "prompt" or as the user input.
 */
public enum PromptEnum {

    /** Reasoning model, general use. */
    DEEP_R1_COMMON_PROMPT(1001L),
    /** Reasoning model, report and page generation. */
    DEEP_R1_GENHTML_PROMPT(1002L),
    /** Chat model, general use. */
    DEEP_V3_COMMON_PROMPT(1003L);

    private final long promptId;

    PromptEnum(long promptId) {
        this.promptId = promptId;
    }

    public long getPromptId() {
        return promptId;
    }
}
