/*
 * Turns report generation callbacks into progress pushes and streams the finished report to the
 * chat. Step 0 of the inherited process is the overall planning step, and the sub-agent with index
 * i is shown as step i + 1. onPlanStarted must run first, because it resets the detail list that
 * onPlanCompleted then appends to. The per-agent update methods are synchronized on this handler,
 * so agents running in parallel do not interleave their pushes. The final report is saved through
 * the report service and then sent to the client in chunks.
 */
package kd.laver.dfa.agent.agents.fireport.agent.handler;

import java.util.LinkedList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.agent.action.fireportfactory.streamhandler.ContentStreamHandler;
import kd.laver.dfa.agent.action.fireportfactory.streamhandler.report.AgentReportMarkdownStreamHandlerImpl;
import kd.laver.dfa.agent.agents.fireport.agent.ReportAgent;
import kd.laver.dfa.agent.chat.enums.ProcessDetailType;
import kd.laver.dfa.common.chat.MessageManager;
import kd.laver.dfa.common.chat.entity.ChatContext;
import kd.laver.dfa.common.chat.entity.process.ProcessDetail;
import kd.laver.dfa.common.request.ResManagerCustom;
import kd.laver.dfa.erp.business.fireportfactory.FIReportFactoryService;
import kd.laver.dfa.erp.business.fireportfactory.impl.FIReportFactoryServiceImpl;
import kd.laver.dfa.erp.common.enums.TextLang;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ReportGenerateStepWsPushHandlerImpl extends AbstractReportGenerateStepHandler {


    private static final Log logger = LogFactory.getLog(ReportGenerateStepWsPushHandlerImpl.class);

    private final String reportId;

    private final ChatContext chatContext;

    public ReportGenerateStepWsPushHandlerImpl(String reportId, ChatContext chatContext) {
        this.reportId = reportId;
        this.chatContext = chatContext;
    }


    /**
     * Created once per handler and used only to save the finished report text.
     */
    private final FIReportFactoryService fiReportFactoryService = new FIReportFactoryServiceImpl();

    @Override
    public void onPlanStarted(int taskSize) {
        List<ProcessDetail> details = new LinkedList<>();
        String stepName = "任务规划";
        details.add(initDetail(stepName, ProcessDetailType.ANALYSIS_PLANNING, 12000));
        // Replaces any earlier details with this single planning entry, so a second call discards
        // agent entries added since the first.
        this.process.setDetails(details);
        this.pushAgentProcessAsFakeStream(0, stepName, "开始执行任务规划...");
    }

    @Override
    public synchronized void onPlanCompleted(List<ReportAgent> agentTasks) {
        String stepName = "任务规划";
        List<ProcessDetail> details = new LinkedList<>();
        for (ReportAgent agent : agentTasks) {
            // Adds one detail per agent, in list order, after the planning entry added by
            // onPlanStarted.
            details.add(initDetail(agent.agentName(), ProcessDetailType.ANALYSIS_PLANNING, 120000));
        }
        // The estimate is 60 seconds per agent, so 3 agents give 180 seconds; the cast keeps the
        // multiplication in long arithmetic.
        this.process.setEstimateSeconds((long) agentTasks.size() * 60);
        this.process.getDetails().addAll(details);
        this.pushAgentProcessAsFakeStream(0, stepName,
                String.format("已完成所有任务规划, 共规划出 %s 个智能体任务", agentTasks.size()), 80);
        // Closes the planning step once every agent has its own entry.
        this.finishProcessStep(0);
    }


    @Override
    public void onReportFinished(String reportContent) {
        logger.info("agent_step_handle_{}: report generate finished", reportId);
        pushReportDocument(reportContent, reportId);
        this.finishAllProcesses();
    }

    @Override
    public synchronized void onSubAgentPlanStart(int agentIndex, String agentName, String content) {
        // Offset by one because step 0 is the planning step, so agent 0 updates step 1.
        pushAgentProcessAsFakeStream(agentIndex + 1, "财务分析子任务规划", content, 30);
    }

    @Override
    public synchronized void onSubAgentPlanFinish(int agentIndex, String agentName, String content) {
        pushAgentProcessAsFakeStream(agentIndex + 1, "报告分析任务拆解", content, 30);
    }

    @Override
    public synchronized void onSubAgentSummaryStart(int agentIndex, String agentName, String summaryReport) {
        pushAgentProcessAsFakeStream(agentIndex + 1, "生成核心分析结论", summaryReport, 30);
    }

    @Override
    public synchronized void onSubAgentSummaryFinish(int agentIndex, String agentName, String subTaskResult) {
        logger.info("agent_step_handle_{}: agent 【{}】 finished. result: {}", reportId, agentName, subTaskResult);
        pushAgentProcessAsFakeStream(agentIndex + 1, "财务报告总结", subTaskResult, 30);
    }

    @Override
    public void onSubAgentFinished(int agentIndex) {
        // Uses the same offset as the update methods, so this closes the step their messages went
        // to.
        this.finishProcessStep(agentIndex + 1);
    }

    @Override
    public void onReportGenerateError() {
        MessageManager.pushError(ResManagerCustom.loadKDString("报告生成过程中产生异常，请联系系统管理员处理", "ChatServiceManager_3","laver-dfa-service"));
    }


    private void pushReportDocument(String documentContent, String reportId) {
        List<String> messageStrings = splitString(documentContent, 10);
        ContentStreamHandler reportMarkdownStreamHandler = new AgentReportMarkdownStreamHandlerImpl(reportId, TextLang.ZH);
        // Save errors, including a reportId that is not a number, are only logged, and the report
        // is still streamed to the client.
        try {
            fiReportFactoryService.updateReportContentExt(documentContent, Long.parseLong(reportId), TextLang.ZH, false);
        }catch (Exception e){
            logger.error("尝试进行保存报告失败:{}", ExceptionUtils.getStackTrace(e));
        }
        for (int i = 0; i < messageStrings.size(); ++i) {
            // The last flag is true only for the final chunk; if the list is empty, no chunk is
            // sent.
            reportMarkdownStreamHandler.onMessage(messageStrings.get(i), chatContext, process, i == messageStrings.size() - 1);
            try {
                // Waits 30 ms between chunks to pace the stream.
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }


}
