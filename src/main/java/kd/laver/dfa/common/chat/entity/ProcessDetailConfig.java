/*
 * Holds the display settings of one step as a bean: its index, type, title, its lines and the
 * interval between lines. A new instance starts with an empty mutable list and an interval of 0L,
 * while lastStep starts as null.
 */
package kd.laver.dfa.common.chat.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Step messages carried by a multi-message workflow callback: the lines to show under one step,
 * shown one every refreshTime seconds.
 */
public class ProcessDetailConfig {

    /**
     * 步骤序号，同一轮对话按序号依次展示
     */
    private int stepIndex;

    /**
     * 对应的步骤类型
     */
    private String type;

    private String title;

    /**
     * Initialised so a new instance can be added to without a null check. setStepDetailMsgList
     * replaces the list, and passing null there makes the getter return null.
     */
    private List<String> stepDetailMsgList = new ArrayList<>();

    /**
     * 每行的展示间隔（秒）
     */
    private Long refreshTime = 0L;

    /**
     * 是否最后一次推送该步骤
     */
    private Boolean lastStep;

    public int getStepIndex() {
        return stepIndex;
    }

    public void setStepIndex(int stepIndex) {
        this.stepIndex = stepIndex;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<String> getStepDetailMsgList() {
        return stepDetailMsgList;
    }

    public void setStepDetailMsgList(List<String> stepDetailMsgList) {
        this.stepDetailMsgList = stepDetailMsgList;
    }

    /**
     * Starts at 0L, but the setter also accepts null, so a caller reading it as a long has to
     * allow for null.
     */
    public Long getRefreshTime() {
        return refreshTime;
    }

    public void setRefreshTime(Long refreshTime) {
        this.refreshTime = refreshTime;
    }

    /**
     * Returns null until it is set, which is a different value from false.
     */
    public Boolean getLastStep() {
        return lastStep;
    }

    public void setLastStep(Boolean lastStep) {
        this.lastStep = lastStep;
    }
}
