/*
 * Holds the fields of one client chat request as plain properties with getters and setters. No
 * method here checks, defaults or converts a value.
 */
package kd.laver.dfa.common.chat.entity;

import kd.laver.dfa.common.chat.command.ChatCommand;

/**
 * A chat request sent by the client.
 */
public class ChatRequest {

    /**
     * 本轮对话 id
     */
    private String processId;

    /**
     * 会话 id（数字）
     */
    private String sessionId;

    /**
     * 用户输入的文本
     */
    private String payload;

    /**
     * 请求类型，命令请求为 ChatType.COMMAND 的值
     */
    private String chatType;

    /**
     * Kept apart from chatType: no setter checks that the two agree, so the caller decides which
     * one to read.
     */
    private ChatCommand command;

    /**
     * 界面语言（zh_CN、zh_TW、en_US），可为空，空时按 zh_CN
     */
    private String lang;

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getChatType() {
        return chatType;
    }

    public void setChatType(String chatType) {
        this.chatType = chatType;
    }

    public ChatCommand getCommand() {
        return command;
    }

    public void setCommand(ChatCommand command) {
        this.command = command;
    }

    /**
     * Returns the value exactly as set, including null or an empty string. The zh_CN default is
     * not applied by this getter.
     */
    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }
}
