/*
 * Wraps one result text that is set at construction and is only readable afterwards.
 */
package kd.laver.dfa.agent.agents.fireport.entity;

public class AgentExecuteResult {
    private String resultContent;

    public AgentExecuteResult(String resultContent) {
        this.resultContent = resultContent;
    }

    public String getResultContent() {
        return resultContent;
    }
}
