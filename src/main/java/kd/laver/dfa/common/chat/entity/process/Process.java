package kd.laver.dfa.common.chat.entity.process;

import java.util.ArrayList;
import java.util.List;

/**
 * The progress steps shown in the chat for one turn. A new process starts with an empty, mutable
 * step list.
 */
public class Process {

    private List<ProcessDetail> details = new ArrayList<>();

    /**
     * 预计总耗时（秒）
     */
    private Long estimateSeconds;

    public Process() {
    }

    public Process(List<ProcessDetail> details) {
        this.details = details;
    }

    public List<ProcessDetail> getDetails() {
        return details;
    }

    public void setDetails(List<ProcessDetail> details) {
        this.details = details;
    }

    public Long getEstimateSeconds() {
        return estimateSeconds;
    }

    public void setEstimateSeconds(Long estimateSeconds) {
        this.estimateSeconds = estimateSeconds;
    }
}
