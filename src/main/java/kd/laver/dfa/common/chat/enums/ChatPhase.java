package kd.laver.dfa.common.chat.enums;

/**
 * Phase of a streamed model answer: before any tag, inside the summary, then the main message.
 */
public enum ChatPhase {
    WAITING,
    SUMMARYING,
    MESSAGE
}
