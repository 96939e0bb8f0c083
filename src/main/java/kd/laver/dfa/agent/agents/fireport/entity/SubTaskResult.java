/*
 * Pairs a SubTask with its result text; the no-argument constructor plus setters lets the two be
 * filled separately, while the two-argument constructor sets both at once.
 */
package kd.laver.dfa.agent.agents.fireport.entity;

public class SubTaskResult {
    private SubTask task;
    private String resultContent;

    public SubTaskResult(SubTask task, String resultContent) {
        this.task = task;
        this.resultContent = resultContent;
    }

    public SubTaskResult() {
    }

    public SubTask getTask() {
        return task;
    }

    public void setTask(SubTask task) {
        this.task = task;
    }

    public String getResultContent() {
        return resultContent;
    }

    public void setResultContent(String resultContent) {
        this.resultContent = resultContent;
    }
}
