/*
 * Holds one node of a report-writing task tree: the paragraph to write, its parent task id,
 * position, level, model session id and inherited datasource, plus the outcome once the node ends.
 * succeed and fail are synchronized and one-shot: whichever runs first sets finished and stores
 * either the result or the exception, and any later call to either throws. The plain setters write
 * the same fields with no lock and no finished check.
 */
package kd.laver.dfa.agent.agents.fireport.agent;

import kd.laver.dfa.agent.agents.fireport.entity.AgentExecuteResult;
import kd.laver.dfa.erp.business.reportframework.entity.FrameworkConverter.Paragraph;
import kd.laver.dfa.erp.business.reportframework.entity.ParagraphDatasource;

import org.apache.poi.openxml4j.exceptions.InvalidOperationException;

public class AgentTask {

    private final String taskId;

    private final String parentTaskId;// 父任务id

    private final int taskIdx;

    private final Paragraph paragraph;

    /**
     * Not final, so the inherited datasource can be replaced after construction through
     * setParentDataSource.
     */
    private ParagraphDatasource parentDataSource;

    private final String gaiSessionId;

    private final int level; // 任务层级

    private AgentExecuteResult result;

    private Exception exception;

    private String agentName;

    private String agentDesc;

    private boolean finished;

    public AgentTask(String taskId,
                     String parentTaskId,
                     int taskIdx,
                     Paragraph paragraph,
                     String gaiSessionId,
                     int level,
                     ParagraphDatasource parentDataSource
                     ) {
        this.taskId = taskId;
        this.parentTaskId = parentTaskId;
        this.taskIdx = taskIdx;
        this.paragraph = paragraph;
        this.gaiSessionId = gaiSessionId;
        this.level = level;
        this.parentDataSource = parentDataSource;
    }

    // 成功处理任务结束
    public synchronized void succeed(AgentExecuteResult result) {
        // A task ends once: a second succeed or fail, including fail after succeed, throws and
        // leaves the first outcome in place.
        if (finished) {
            throw new InvalidOperationException("agent task is finished!!!");
        }
        // The flag is set before the result under the same lock, so no other synchronized caller
        // can see finished without the result.
        this.finished = true;
        this.result = result;
    }

    // 失败处理任务结束
    public synchronized void fail(Exception exception) {
        if (finished) {
            throw new InvalidOperationException("agent task is finished!!!");
        }
        this.finished = true;
        this.exception = exception;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getParentTaskId() {
        return parentTaskId;
    }

    public int getTaskIdx() {
        return taskIdx;
    }

    public Paragraph getParagraph() {
        return paragraph;
    }

    public String getGaiSessionId() {
        return gaiSessionId;
    }

    public int getLevel() {
        return level;
    }

    public AgentExecuteResult getResult() {
        return result;
    }

    public void setResult(AgentExecuteResult result) {
        this.result = result;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Writes the flag directly; clearing it lets succeed or fail run again.
     */
    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public String getAgentName() {
        return agentName;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public String getAgentDesc() {
        return agentDesc;
    }

    public void setAgentDesc(String agentDesc) {
        this.agentDesc = agentDesc;
    }

    public ParagraphDatasource getParentDataSource() {
        return parentDataSource;
    }

    public void setParentDataSource(ParagraphDatasource parentDataSource) {
        this.parentDataSource = parentDataSource;
    }
}
