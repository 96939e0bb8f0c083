/*
 * Defines a three-step pipeline over a report record: build its framework outline, create report
 * agents for that outline, then assemble their results into one text. The implementation shown
 * matches agents to sections by position-based ids, so the last step needs the outline used in the
 * second.
 */
package kd.laver.dfa.agent.agents.fireport.factory;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.laver.dfa.agent.agents.fireport.agent.ReportAgent;
import kd.laver.dfa.agent.agents.fireport.agent.handler.ReportGenerateStepHandler;
import kd.laver.dfa.erp.business.reportframework.entity.FrameworkConverter;

public interface AgentCoreFactorFactory {
    FrameworkConverter.FrameworkOutline createFramework(DynamicObject report);
    List<ReportAgent> generateAgentList(FrameworkConverter.FrameworkOutline frameworkOutline,
        String gaiSessionId,ReportGenerateStepHandler handler,DynamicObject report);

    String collectionAgentResults(List<ReportAgent> agentList,
        FrameworkConverter.FrameworkOutline rptFramework,String gaiSessionId);
}
