/*
 * Plain holder for one model callback item: a sequence number, the model's thinking text and
 * markdown answer, a structured value, reference entries, session and task ids, and flags for
 * streaming and end of answer. It has no logic, and each field is read and written only through
 * its own getter and setter.
 */
package kd.laver.dfa.agent.action.fireportfactory.llmcallback.dto;

import java.util.List;

public class Data {
    /**
     * 编号
     */
    private int seqNo;

    /**
     * 大模型思考内容
     */
    private String llmThink;

    /**
     * 结构化内容
     */
    private Object jsonValue;

    /**
     * 是否持续回调
     */
    private boolean isStream;

    /**
     * 会话ID
     */
    private String chatSessionId;

    /**
     * 是否结束回答
     */
    private boolean isEnd;

    /**
     * LLM的内容（md格式）
     */
    private String llmValue;

    /**
     * 参考资料（使用了多少知识库的分段，知识库相关）
     */
    private List<Object> referenceInfos;

    /**
     * 任务id
     */
    private long taskId;


    public int getSeqNo() {
        return seqNo;
    }

    public void setSeqNo(int seqNo) {
        this.seqNo = seqNo;
    }

    public String getLlmThink() {
        return llmThink;
    }

    public void setLlmThink(String llmThink) {
        this.llmThink = llmThink;
    }

    public Object getJsonValue() {
        return jsonValue;
    }

    public void setJsonValue(Object jsonValue) {
        this.jsonValue = jsonValue;
    }

    /**
     * Under the JavaBeans convention for booleans, the isStream field is exposed as the property
     * "stream" (isStream/setStream), and isEnd as "end". Bean-based JSON mappers will use those
     * names.
     */
    public boolean isStream() {
        return isStream;
    }

    public void setStream(boolean stream) {
        isStream = stream;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public boolean isEnd() {
        return isEnd;
    }

    public void setEnd(boolean end) {
        isEnd = end;
    }

    public String getLlmValue() {
        return llmValue;
    }

    public void setLlmValue(String llmValue) {
        this.llmValue = llmValue;
    }

    /**
     * Returns the stored list itself, so changes the caller makes to it show through this object.
     */
    public List<Object> getReferenceInfos() {
        return referenceInfos;
    }

    public void setReferenceInfos(List<Object> referenceInfos) {
        this.referenceInfos = referenceInfos;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }
}
