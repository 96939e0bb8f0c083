package kd.laver.dfa.common.chat.enums;

/**
 * How think chunks of a workflow answer are shown.
 */
public enum ThinkHandleType {
    /**
     * 推送思考卡片
     */
    NormalPush,
    /**
     * 追加到执行中的步骤
     */
    PushToStep,
    /**
     * 不推送内容，只刷新步骤
     */
    NotPush
}
