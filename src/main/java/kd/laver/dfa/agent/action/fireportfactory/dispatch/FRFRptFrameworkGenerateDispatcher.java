/*
 * Runs the report framework generation agent with the current chat context, synchronously on the
 * calling thread.
 */
package kd.laver.dfa.agent.action.fireportfactory.dispatch;

import kd.laver.dfa.agent.action.fireportfactory.agents.ReportFrameworkGenerateAgent;
import kd.laver.dfa.common.annotation.MService;
import kd.laver.dfa.common.chat.entity.ChatContext;

/**
 *
 * 报告框架生成调度器
 *
 */
@MService
public class FRFRptFrameworkGenerateDispatcher {

    public void doDispatch() {
        ReportFrameworkGenerateAgent rptFrameworkAgent = new ReportFrameworkGenerateAgent();
        rptFrameworkAgent.run(ChatContext.getCurrent());
    }

}
