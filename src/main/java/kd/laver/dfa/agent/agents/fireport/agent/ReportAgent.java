/*
 * Contract for one report sub-agent: run does the work, result holds its outcome, and the
 * accessors identify it.
 */
package kd.laver.dfa.agent.agents.fireport.agent;

import kd.laver.dfa.agent.agents.fireport.entity.AgentExecuteResult;

public interface ReportAgent {
    void run();

    String agentName();

    String agentDesc();

    String agentId();

    int agentIdx();

    AgentExecuteResult result();

    void setAgentName(String agentName);
}
