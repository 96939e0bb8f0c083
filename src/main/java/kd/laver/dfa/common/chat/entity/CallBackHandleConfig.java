/*
 * Holds three separate choices that workflow callbacks read from the chat context: how think
 * chunks, the summary part and message chunks are shown. The four static presets each build a full
 * combination through the private constructor. All four use SummaryHandleType.Push and differ only
 * in whether thinking and messages go straight out, into the running step, or (for thinking) not
 * at all. The setters can change one choice afterwards.
 */
package kd.laver.dfa.common.chat.entity;

import kd.laver.dfa.common.chat.enums.MessageHandleType;
import kd.laver.dfa.common.chat.enums.SummaryHandleType;
import kd.laver.dfa.common.chat.enums.ThinkHandleType;

/**
 * How the workflow callbacks of a chat turn show think chunks, the summary part and message
 * chunks. Kept on the chat context.
 */
public class CallBackHandleConfig {

    private ThinkHandleType thinkHandleType;

    private SummaryHandleType summaryHandleType;

    private MessageHandleType messageHandleType;

    /**
     * Leaves all three types null, so code reading a config built this way must handle null. The
     * public no-arg form lets the config be rebuilt when the JSON-stored chat context is read
     * back.
     */
    public CallBackHandleConfig() {
    }

    /**
     * Only the presets call this, so every preset config has all three types set.
     */
    private CallBackHandleConfig(ThinkHandleType thinkHandleType, SummaryHandleType summaryHandleType,
                                MessageHandleType messageHandleType) {
        this.thinkHandleType = thinkHandleType;
        this.summaryHandleType = summaryHandleType;
        this.messageHandleType = messageHandleType;
    }

    /**
     * 思考卡片直接推送，summary 推送，消息直接推送
     */
    public static CallBackHandleConfig defaultConfig() {
        return new CallBackHandleConfig(ThinkHandleType.NormalPush, SummaryHandleType.Push, MessageHandleType.NormalPush);
    }

    /**
     * 思考内容追加到执行中的步骤，summary 推送，消息直接推送
     */
    public static CallBackHandleConfig stepThinkConfig() {
        return new CallBackHandleConfig(ThinkHandleType.PushToStep, SummaryHandleType.Push, MessageHandleType.NormalPush);
    }

    /**
     * 思考内容不推送（只刷新步骤），summary 推送，消息追加到执行中的步骤
     */
    public static CallBackHandleConfig stepOnlyMessageConfig() {
        return new CallBackHandleConfig(ThinkHandleType.NotPush, SummaryHandleType.Push, MessageHandleType.PushToLastStep);
    }

    /**
     * 思考内容与消息都追加到执行中的步骤，summary 推送
     */
    public static CallBackHandleConfig stepMessageConfig() {
        return new CallBackHandleConfig(ThinkHandleType.PushToStep, SummaryHandleType.Push, MessageHandleType.PushToLastStep);
    }

    public ThinkHandleType getThinkHandleType() {
        return thinkHandleType;
    }

    public void setThinkHandleType(ThinkHandleType thinkHandleType) {
        this.thinkHandleType = thinkHandleType;
    }

    public SummaryHandleType getSummaryHandleType() {
        return summaryHandleType;
    }

    public void setSummaryHandleType(SummaryHandleType summaryHandleType) {
        this.summaryHandleType = summaryHandleType;
    }

    public MessageHandleType getMessageHandleType() {
        return messageHandleType;
    }

    public void setMessageHandleType(MessageHandleType messageHandleType) {
        this.messageHandleType = messageHandleType;
    }
}
