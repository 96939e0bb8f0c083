package kd.laver.dfa.common.chat.enums;

/**
 * How the summary part of a workflow answer is shown.
 */
public enum SummaryHandleType {
    /**
     * 推送 summary 部分
     */
    Push,
    /**
     * 推送季报的 final 部分
     */
    QuartPush
}
