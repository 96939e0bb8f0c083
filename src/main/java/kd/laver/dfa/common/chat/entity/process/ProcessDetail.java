/*
 * Holds one step: its title, type, status, estimated time and list of entries. The three-argument
 * constructor marks the step pending, while the no-argument one leaves the status null.
 */
package kd.laver.dfa.common.chat.entity.process;

import java.util.ArrayList;
import java.util.List;

import kd.laver.dfa.common.chat.enums.StatusType;

/**
 * One progress step shown in the chat. A new step starts with an empty, mutable data list.
 */
public class ProcessDetail {

    private String title;

    /**
     * 步骤类型：步骤编码或能力名称
     */
    private String type;

    private String status;

    /**
     * 预计耗时（毫秒）
     */
    private int estimatedTime;

    private List<ProcessData> list = new ArrayList<>();

    /**
     * Leaves status null and estimatedTime at 0, unlike the three-argument constructor.
     */
    public ProcessDetail() {
    }

    /**
     * A pending step.
     */
    public ProcessDetail(String title, String type, int estimatedTime) {
        this.title = title;
        this.type = type;
        this.estimatedTime = estimatedTime;
        // Stores the string value of PENDING, not the enum, so status is compared with StatusType
        // values through getValue.
        this.status = StatusType.PENDING.getValue();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getEstimatedTime() {
        return estimatedTime;
    }

    public void setEstimatedTime(int estimatedTime) {
        this.estimatedTime = estimatedTime;
    }

    /**
     * Returns the live list, so entries added to it belong to this step. setList replaces the list
     * and also accepts null.
     */
    public List<ProcessData> getList() {
        return list;
    }

    public void setList(List<ProcessData> list) {
        this.list = list;
    }
}
