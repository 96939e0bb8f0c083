package kd.laver.dfa.common.chat.enums;

/**
 * How message chunks of a workflow answer are shown.
 */
public enum MessageHandleType {
    /**
     * 直接推送
     */
    NormalPush,
    /**
     * 追加到执行中步骤的最后一条数据
     */
    PushToLastStep
}
