/*
 * Simulates a report sub-agent: run pushes a fixed sequence of plan and summary messages to the
 * step handler with timed pauses, then stores an empty result. The handler receives plan start,
 * plan finish, summary start and summary finish in that order, each tagged with this agent's index
 * and its name at that moment. onSubAgentFinished arrives last through the finally block, even
 * when the run is interrupted. Of the constructor arguments, only the index, id, name, description
 * and handler are kept.
 */
package kd.laver.dfa.agent.agents.fireport.agent;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.agent.agents.fireport.agent.handler.ReportGenerateStepHandler;
import kd.laver.dfa.agent.agents.fireport.entity.AgentExecuteResult;
import kd.laver.dfa.agent.agents.fireport.prompt.PromptService;
import kd.laver.dfa.erp.business.reportframework.entity.FrameworkConverter;
import kd.laver.dfa.erp.business.reportframework.entity.ParagraphDatasource;

public class MockDynamicReportAgent implements ReportAgent {

    protected static final Log log = LogFactory.getLog(MockDynamicReportAgent.class);

    protected final static int MAX_RETRY_TIMES = 3;

    protected final static int MAX_SUB_EXECUTE_MINUTES = 5;

    protected final PromptService promptService;

    /**
     * Not final, so setAgentName can rename the agent; run reads this field at each event, so a
     * rename during a run changes only the later messages.
     */
    protected String agentName;

    protected final String agentDesc;

    protected final ReportGenerateStepHandler eventHandler;

    protected final int agentIndex;

    private final String agentId;

    /**
     * Null until run reaches its end without interruption, so result() returns null before then.
     */
    private AgentExecuteResult agentResult;

    public MockDynamicReportAgent(int agentIndex, String agentId, String agentName, String agentDesc, FrameworkConverter.Paragraph root, ReportGenerateStepHandler eventHandler, DynamicObject report, ParagraphDatasource parentDataSource, String gaiSessionId) {
        this.promptService = new PromptService();
        this.agentName = agentName;
        this.agentDesc = agentDesc;
        this.eventHandler = eventHandler;
        this.agentId = agentId;
        this.agentIndex = agentIndex;
    }

    @Override
    public String agentName() {
        return agentName;
    }

    @Override
    public String agentDesc() {
        return agentDesc;
    }

    @Override
    public String agentId() {
        return this.agentId;
    }

    @Override
    public int agentIdx() {
        return this.agentIndex;
    }

    @Override
    public AgentExecuteResult result() {
        return this.agentResult;
    }

    @Override
    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    @Override
    public void run() {
        // The three sleeps add up to about 25 seconds between the first event and the finish call.
        try {
            String startPlan = String.format("开始进行相关分析任务规划.... \n" +
                            "用户分析任务: %s \n " +
                            "财务分析目标: %s \n " +
                            " 接下来将为用户的分析任务合理拆分成1-3个适当大小的子任务, 确保每个任务能够贴切描述用户诉求。 \n " +
                            "同时要为每个子任务挑选合适的数据片,确保能够后续完成按照框架分析",
                    agentName, agentDesc);
            this.eventHandler.onSubAgentPlanStart(this.agentIndex, agentName, startPlan);
            Thread.sleep(5000);
            String planFinished = "已经完成所有任务的拆分, 接下来就按照如下步骤执行： \n\n" +
                    "- 按照任务分块进行财务报告分析  \n" +
                    "- 总结所有报告内容,检查是否符合分析框架要求  \n" +
                    "- 检查报告语法是否正确, 保障报告合法合规性要求";
            this.eventHandler.onSubAgentPlanFinish(this.agentIndex, agentName, planFinished);
            Thread.sleep(5000);
            this.eventHandler.onSubAgentSummaryStart(this.agentIndex, agentName, "完成所有报告模块分析撰写, 下面开始进行总结");
            Thread.sleep(15000);
            this.eventHandler.onSubAgentSummaryFinish(this.agentIndex, agentName, "已经完成报告的结果总结");
            agentResult = new AgentExecuteResult("");
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } finally {
            // Runs on success and on failure, so the handler can close this agent's step either
            // way.
            this.eventHandler.onSubAgentFinished(this.agentIndex);
        }
    }
}
