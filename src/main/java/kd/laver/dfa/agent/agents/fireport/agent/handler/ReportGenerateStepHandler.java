/*
 * Callbacks for report generation progress: plan start and completion, then per-agent plan,
 * summary and finish events keyed by agent index, and finally either the finished report or an
 * error.
 */
package kd.laver.dfa.agent.agents.fireport.agent.handler;

import java.util.List;

import kd.laver.dfa.agent.agents.fireport.agent.ReportAgent;

public interface ReportGenerateStepHandler {

    void onPlanStarted(int taskSize);

    void onPlanCompleted(List<ReportAgent> agentTasks);

    void onReportFinished(String result);

    void onSubAgentPlanStart(int agentIndex, String agentName, String content);

    void onSubAgentPlanFinish(int agentIndex, String agentName, String content);

    void onSubAgentSummaryStart(int agentIndex, String agentName, String summaryReport);

    void onSubAgentSummaryFinish(int agentIndex, String agentName, String subTaskResult);

    void onSubAgentFinished(int agentIndex);

    void onReportGenerateError();

}
