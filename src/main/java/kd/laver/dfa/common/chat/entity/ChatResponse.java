/*
 * Carries one websocket chat frame as a mutable bean that Jackson writes to JSON. Because of the
 * NON_NULL rule on the class, every reference field left null is dropped from the output, so a
 * frame carries only the parts its sender sets. Getters and setters store and return values
 * without conversion.
 */
package kd.laver.dfa.common.chat.entity;

import com.fasterxml.jackson.annotation.JsonInclude;

import kd.laver.dfa.common.chat.entity.process.Process;
import kd.laver.dfa.common.chat.message.QueryScheme;
import kd.laver.dfa.common.chat.message.ReliefCard;
import kd.laver.dfa.common.chat.think.Think;
import kd.laver.dfa.common.entity.json.JsonObject;

/**
 * Body of one websocket chat frame. Empty parts are left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ChatResponse {

    private String messageId;

    private String sessionId;

    private String processId;

    /**
     * This is a primitive, so it is never null and the NON_NULL rule never drops it. A frame whose
     * timestamp was never set sends 0.
     */
    private long timestamp;

    /**
     * 本轮对话的状态（StatusType 的值）
     */
    private String status;

    /**
     * 进度步骤
     */
    private Process process;

    /**
     * 答案上方的标题卡片
     */
    private ReliefCard estimate;

    /**
     * 消息：type、data、status
     */
    private JsonObject message;

    /**
     * 消息在本轮答案中的序号，流式分片共用一个序号
     */
    private Integer messageIndex;

    /**
     * Dropped from the JSON while null, so a frame without thinking content has no think key at
     * all.
     */
    private Think think;

    /**
     * QueryScheme writes its stored properties as top-level keys of this nested object, in
     * insertion order.
     */
    private QueryScheme queryScheme;

    private String reportRequestId;

    private String summaryRequestId;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Process getProcess() {
        return process;
    }

    public void setProcess(Process process) {
        this.process = process;
    }

    public ReliefCard getEstimate() {
        return estimate;
    }

    public void setEstimate(ReliefCard estimate) {
        this.estimate = estimate;
    }

    /**
     * Returns the same JsonObject instance that was passed to setMessage, so changes made to it
     * afterwards still show when the frame is serialized.
     */
    public JsonObject getMessage() {
        return message;
    }

    public void setMessage(JsonObject message) {
        this.message = message;
    }

    /**
     * Being an Integer rather than an int, a null index is dropped from the JSON, while timestamp
     * is always written.
     */
    public Integer getMessageIndex() {
        return messageIndex;
    }

    public void setMessageIndex(Integer messageIndex) {
        this.messageIndex = messageIndex;
    }

    public Think getThink() {
        return think;
    }

    public void setThink(Think think) {
        this.think = think;
    }

    public QueryScheme getQueryScheme() {
        return queryScheme;
    }

    public void setQueryScheme(QueryScheme queryScheme) {
        this.queryScheme = queryScheme;
    }

    public String getReportRequestId() {
        return reportRequestId;
    }

    public void setReportRequestId(String reportRequestId) {
        this.reportRequestId = reportRequestId;
    }

    public String getSummaryRequestId() {
        return summaryRequestId;
    }

    public void setSummaryRequestId(String summaryRequestId) {
        this.summaryRequestId = summaryRequestId;
    }
}
