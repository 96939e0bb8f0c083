/*
 * Writes one report section by walking its paragraph tree on a shared thread pool. Leaves load
 * their data through a DataLoader chosen from the report's settings and ask the model for an
 * analysis. Each inner paragraph waits for its children and asks the model to combine their text
 * under its own brief. run starts that walk in the background, sends planning and summary progress
 * events to the step handler while it runs, then blocks for the final text and stores it as the
 * agent's result. Datasources flow downward: a paragraph with its own configuration passes that
 * datasource on, otherwise it passes the one it received.
 */
package kd.laver.dfa.agent.agents.fireport.agent;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.agent.agents.fireport.agent.handler.ReportGenerateStepHandler;
import kd.laver.dfa.agent.agents.fireport.dataloader.DataEnv;
import kd.laver.dfa.agent.agents.fireport.dataloader.DataLoader;
import kd.laver.dfa.agent.agents.fireport.dataloader.impl.ERPDataLoader;
import kd.laver.dfa.agent.agents.fireport.dataloader.impl.ExcelDataLoader;
import kd.laver.dfa.agent.agents.fireport.entity.AgentExecuteResult;
import kd.laver.dfa.agent.agents.fireport.entity.LLmMessage;
import kd.laver.dfa.agent.agents.fireport.entity.MessageRole;
import kd.laver.dfa.agent.agents.fireport.llm.CosmicLlmClientImpl;
import kd.laver.dfa.agent.agents.fireport.llm.LlmClient;
import kd.laver.dfa.agent.agents.fireport.prompt.PromptService;
import kd.laver.dfa.agent.agents.fireport.utils.LLMResultParser;
import kd.laver.dfa.common.enums.PromptEnum;
import kd.laver.dfa.common.threads.ThreadPoolHolder;
import kd.laver.dfa.common.utils.CollectionUtils;
import kd.laver.dfa.common.utils.JsonUtils;
import kd.laver.dfa.erp.business.reportframework.entity.FrameworkConverter.Paragraph;
import kd.laver.dfa.erp.business.reportframework.entity.ParagraphDatasource;
import kd.laver.dfa.erp.common.dto.ReportWritingParam;
import kd.laver.dfa.erp.common.enums.ReportWritingDataSourceTypeEnum;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class DynamicReportAgent implements ReportAgent {

    protected static final Log log = LogFactory.getLog(DynamicReportAgent.class);

    /**
     * Number of model calls retryLLm makes before it stops retrying an empty reply.
     */
    protected static final int MAX_RETRY_TIMES = 3;

    /**
     * Wait limit for each child in executeRecursive; every future.get gets its own five minutes,
     * counted from when that get starts.
     */
    protected static final int MAX_SUB_EXECUTE_MINUTES = 5;

    protected final PromptService promptService =  new PromptService();

    protected final LlmClient planClient;

    protected final LlmClient analysisClient;

    protected final LlmClient summaryClient;

    protected String agentName;

    protected final String agentParagraph;

    protected final String agentDesc;

    protected final ReportGenerateStepHandler eventHandler;

    private final Paragraph paragraph;

    private final DynamicObject report;

    private final ParagraphDatasource parentDataSource;

    protected final int agentIndex;

    private final String agentId;

    /**
     * Set only at the end of a successful run; result() returns null before that or after a failed
     * run.
     */
    private AgentExecuteResult agentResult;

    public DynamicReportAgent(int agentIndex,
                              String agentId,
                              String agentName,
                              String agentDesc,
                              Paragraph paragraph,
                              ReportGenerateStepHandler handler,
                              DynamicObject report,
                              ParagraphDatasource parentDataSource,
                              String gaiSessionId) {
        this.agentName = agentName;
        // agentParagraph is fixed to the constructor's name, so a later setAgentName changes
        // agentName but not the agentPara entry of toMap.
        this.agentParagraph = agentName;
        this.agentDesc = agentDesc;
        this.paragraph = paragraph;
        this.eventHandler = handler;
        this.planClient = new CosmicLlmClientImpl(PromptEnum.DEEP_R1_GENHTML_PROMPT.getPromptId(), gaiSessionId);
        this.analysisClient =new CosmicLlmClientImpl(PromptEnum.DEEP_R1_GENHTML_PROMPT.getPromptId(), gaiSessionId);
        this.summaryClient = new CosmicLlmClientImpl(PromptEnum.DEEP_R1_GENHTML_PROMPT.getPromptId(), gaiSessionId);
        this.parentDataSource = parentDataSource;
        this.agentId = agentId;
        this.agentIndex = agentIndex;
        this.report = report;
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
        return agentId;
    }

    @Override
    public int agentIdx() {
        return agentIndex;
    }

    @Override
    public AgentExecuteResult result() {
        return agentResult;
    }

    @Override
    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    /**
     * 执行整个报告生成任务
     */
    @Override
    public void run() {
        try {
            // 提交当前任务到线程池
            Future<SubAgentTaskResult> future = ThreadPoolHolder.FRF_LLM_POOL.submit(() -> executeRecursive(paragraph, parentDataSource, 0), RequestContext.get());

            String startPlan = String.format("开始进行相关分析任务规划.... " +
                            "\n用户分析任务: %s \n" +
                            " 财务分析目标: %s \n" +
                            "  接下来将为用户的分析任务合理拆分成1-3个适当大小的子任务, " +
                            "确保每个任务能够贴切描述用户诉求。 \n " +
                            "同时要为每个子任务挑选合适的数据片,确保能够后续完成按照框架分析",
                    agentName,
                    agentDesc);

            eventHandler.onSubAgentPlanStart(agentIndex,  agentName, startPlan);
            // 人为延迟 2 秒
            Thread.sleep(2000);

            String planFinished = "已经完成所有任务的拆分, 接下来就按照如下步骤执行： \n\n" +
                    "- 按照任务分块进行财务报告分析  \n" +
                    "- 总结所有报告内容,检查是否符合分析框架要求  \n" +
                    "- 检查报告语法是否正确, 保障报告合法合规性要求";

            eventHandler.onSubAgentPlanFinish(agentIndex, agentName, planFinished);
            // 人为延迟 2 秒
            Thread.sleep(2000);

            eventHandler.onSubAgentSummaryStart(agentIndex, agentName, "完成所有报告模块分析撰写, 下面开始进行总结");

            // 获取最终结果
            SubAgentTaskResult result = future.get();

            eventHandler.onSubAgentSummaryFinish(agentIndex, agentName, "已经完成报告的结果总结");
            agentResult = new AgentExecuteResult(result.getResult());
        } catch (ExecutionException | InterruptedException e) {
            // Both checked failures are rethrown wrapped; agentResult stays null and the finally
            // block still reports the agent as finished.
            throw new RuntimeException(e);
        } finally {
            // Runs on success and on failure, so the handler always learns that this agent index
            // is done.
            eventHandler.onSubAgentFinished(agentIndex);
        }
    }

    // 递归执行函数
    private SubAgentTaskResult executeRecursive(Paragraph paragraph, ParagraphDatasource parentDataSource,  int subTaskIdx) {
        // 如果当前章节没有子章节,就说明当前是最小粒度, 进行当前问题的处理分析
        if (CollectionUtils.isEmpty(paragraph.getSubParagraphs())) {
            // A leaf uses its own datasource when hasConfigAny is true, else the inherited one,
            // which may be null; executeSelf turns null into a placeholder text.
            return executeSelf(paragraph,
                    paragraph.hasConfigAny() ? paragraph.getParagraphDataSource() : parentDataSource,
                    subTaskIdx);
        } else {
            // 有子任务的需要先进行子任务的处理, 然后在父结果进行一次结合
            List<Paragraph> subParagraphs = paragraph.getSubParagraphs();
            List<Future<SubAgentTaskResult>> futures = new LinkedList<>();
            for (int i = 0; i < subParagraphs.size(); i++) {
                // Captured by the lambda and passed on as the child's subTaskIdx.
                final int childTaskIdx = i;
                Paragraph subParagraph = subParagraphs.get(i);
                // 提交子任务
                futures.add(ThreadPoolHolder.FRF_LLM_POOL.submit(() -> executeRecursive(
                        subParagraph, paragraph.hasConfigAny() ? paragraph.getParagraphDataSource() : parentDataSource , childTaskIdx), RequestContext.get()));
            }
            // 等待所有任务完成
            List<SubAgentTaskResult> subTaskResults = new LinkedList<>();
            // Results are gathered in submission order, so a list position matches the child's
            // index even when that child fails.
            for (int idx = 0; idx < futures.size(); idx++) {
                Future<SubAgentTaskResult> future = futures.get(idx);
                try {
                    subTaskResults.add(future.get(MAX_SUB_EXECUTE_MINUTES, TimeUnit.MINUTES));
                } catch (Exception e) {
                    log.error("executeRecursive_error:" + ExceptionUtils.getStackTrace(e));
                    // A timeout, interruption or thrown error becomes a failed entry carrying the
                    // stack trace, and the sibling results are kept.
                    subTaskResults.add(SubAgentTaskResult.failed(e, idx));
                }
            }

            // If the combine call throws, this whole call fails and the parent records it as a
            // failed child.
            String content = executeContent(subTaskResults, paragraph);

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(content).append("\n");

            // Failed children carry no text and are skipped, as in executeContent.
            for (SubAgentTaskResult subTaskResult : subTaskResults) {
                if (subTaskResult.isSucceed()) {
                    stringBuilder.append(subTaskResult.getResult()).append("\n");
                }
            }

            // With combine text C and children A, failed, B, the result is executeContent's
            // output, a newline, then A, newline, B, newline.
            return SubAgentTaskResult.succeed(stringBuilder.toString(), subTaskIdx);
        }
    }

    public static DataLoader createDataLoader(DynamicObject report, List<ParagraphDatasource> datasources, Paragraph paragraph) {
        // The source type comes from the report's defaultparamext JSON. The Excel loader reads
        // file paths from filepaths_tag and does not use the datasources or the paragraph.
        ReportWritingParam param = JsonUtils.deserializeObject(report.getString("defaultparamext"), ReportWritingParam.class);
        // Any source type other than ERP, including a missing one, goes to the Excel branch.
        if (param.getDataSrcType() == ReportWritingDataSourceTypeEnum.ERP) {
            return new ERPDataLoader(datasources, param, paragraph);
        } else {
            return new ExcelDataLoader(JsonUtils.deserializeObject(report.getString("filepaths_tag"), new TypeReference<List<String>>() {}));
        }
    }

    // 最小单元直接执行结果分析
    private SubAgentTaskResult executeSelf(Paragraph paragraph,
                                           ParagraphDatasource datasource,
                                           int subTaskIdx) {
        log.info("executeSelf.reportId:{} agentId:{} 开始执行章节：{}", getReportId(), agentId, paragraph.getParagraphName());
        // A missing datasource is not treated as an error: a succeeded result with the title and a
        // notice is returned, so the parent still merges it.
        if (Objects.isNull(datasource)) {
            return SubAgentTaskResult.succeed(paragraph.currentParagraphTitle() + "\n章节未配置数据源,无法进行内容分析", subTaskIdx);
        }
        // ERP needs a non-null datasource, and requireNonNull throws otherwise.
        DataLoader loader = createDataLoader(this.report, Collections.singletonList(Objects.requireNonNull(datasource)), paragraph);
        // All data environments are serialized into one text block that goes into the user prompt
        // together with the paragraph's brief and title.
        String data = serializeDataEnvs(loader.allDataEnvs());
        List<LLmMessage> messages = new LinkedList<>();
        messages.add(new LLmMessage(MessageRole.SYSTEM, promptService.getSelfAnalysisSystem()));
        messages.add(new LLmMessage(MessageRole.USER,
                promptService.getSelfAnalysisUser(paragraph.currentParagraphContent(), data, paragraph.currentParagraphTitle())));
        try {
            String result = this.retryLLm(messages);
            // Here the raw reply is the third argument, while executeContent passes an empty
            // string in that place.
            String resultContent = LLMResultParser.extractTasksContent(result, "analysis", result);
            log.info("executeSelf.reportId:{} agentId:{}  章节{}结果：{}", getReportId(), agentId, paragraph.getParagraphName(), resultContent);
            return SubAgentTaskResult.succeed(resultContent, subTaskIdx);
        } catch (Exception e) {
            log.error("executeSelf.reportId:{} agentId:{}  章节{}执行失败：{}", getReportId(), agentId, paragraph.getParagraphName(), e.getMessage());
            return SubAgentTaskResult.succeed(paragraph.getParagraphName() + "\n数据异常导致模型调用错误：" + e.getMessage(), subTaskIdx);
        }
    }

    /**
     * Each DataEnv becomes one JSON object whose two keys keep insertion order, one object per
     * line; an empty list gives an empty string.
     */
    public static String serializeDataEnvs(List<DataEnv> dataEnvs) {
        return dataEnvs.stream()
                .map(d -> JsonUtils.serializeObject(new LinkedHashMap<String, String>() {{
                    put("数据维度说明", d.getDataAbstract());
                    put("数据体", d.getData());
                }}))
                .collect(Collectors.joining("\n"));
    }

    /**
     * Returns a lone newline when the paragraph has no content, and no model call is made;
     * otherwise it returns a newline, the extracted analysis, and another newline.
     */
    private String executeContent(List<SubAgentTaskResult> subTaskResults, Paragraph paragraph) {
        log.info("executeContent.reportId:{} agentId:{} 开始执行章节：{}", getReportId(), agentId, paragraph.getParagraphName());
        StringBuilder resultBuilder = new StringBuilder();
        resultBuilder.append("\n");
        if (StringUtils.isNotEmpty(paragraph.getParagraphContent())) {
            StringBuilder dataBuilder = new StringBuilder();
            // 将子任务的结果汇总
            for (SubAgentTaskResult r : subTaskResults) {
                if (!r.isSucceed()) {
                    continue;
                }
                // Lines starting with # are dropped, so "# Title\nbody" contributes only "body";
                // each child block then ends with a dashed separator line.
                String data = Arrays.stream(r.getResult().split("\n"))
                        .filter(e -> !e.startsWith("#"))
                        .collect(Collectors.joining("\n"));
                dataBuilder.append(data).append("\n").append("---------------------------------------").append("\n");
            }
            List<LLmMessage> messages = new LinkedList<>();
            messages.add(new LLmMessage(MessageRole.SYSTEM, promptService.getParentCombineAnalysisSystem()));
            messages.add(new LLmMessage(MessageRole.USER,
                    promptService.getParentCombineAnalysisUser(paragraph.currentParagraphContent(), dataBuilder.toString(), paragraph.currentParagraphTitle())));
            String result = this.retryLLm(messages);
            resultBuilder.append(LLMResultParser.extractTasksContent(result, "analysis", ""));
            resultBuilder.append("\n");
        }
        log.info("executeContent.reportId:{} agentId:{} 章节{}结果：{}", getReportId(), agentId, paragraph.getParagraphName(), resultBuilder.toString());
        return resultBuilder.toString();
    }

    // 调用 LLm 模型获取结果, 结果为空时重试： 最多尝试 3 次
    private String retryLLm(List<LLmMessage> messages) {
        // Each attempt overwrites this value, so after three empty replies the last reply, empty
        // or null, is what gets returned.
        String result = "【任务执行结果为空!!】";
        for (int attempt = 0; attempt < MAX_RETRY_TIMES; attempt++) {
            log.info("retryAnalysis_LLM: 次数：{} 输入：{}", attempt, JsonUtils.serializeObject(messages));
            result = analysisClient.invokeSync(messages);
            log.info("retryAnalysis_LLM: 次数：{} 输出：{}", attempt, result);
            // The caller's list is changed in place: a good reply is appended as an assistant
            // turn. An empty one adds an empty assistant turn and a user nudge, so with two
            // messages passed in, the second call sees four.
            if (!StringUtils.isEmpty(result)) {
                messages.add(new LLmMessage(MessageRole.ASSISTANT, result));
                break;
            } else {
                messages.add(new LLmMessage(MessageRole.ASSISTANT, ""));
                messages.add(new LLmMessage(MessageRole.USER, "分析响应结果为空, 请重新检查任务, 再次执行你的任务!! "));
            }
        }
        log.info("retryAnalysis_LLM: 最终结果：{}", result);
        return result;
    }

    /**
     * Outcome of one paragraph in the tree; idx is its position among its siblings, and failed
     * entries carry no result text.
     */
    private static class SubAgentTaskResult {

        private String result;

        private boolean succeed;

        private Exception exception;

        private String exceptionMessage;

        private int idx;

        public String getResult() {
            return result;
        }

        public void setResult(String result) {
            this.result = result;
        }

        public boolean isSucceed() {
            return succeed;
        }

        public void setSucceed(boolean succeed) {
            this.succeed = succeed;
        }

        public Exception getException() {
            return exception;
        }

        public void setException(Exception exception) {
            this.exception = exception;
        }

        public String getExceptionMessage() {
            return exceptionMessage;
        }

        public void setExceptionMessage(String exceptionMessage) {
            this.exceptionMessage = exceptionMessage;
        }

        public int getIdx() {
            return idx;
        }

        public void setIdx(int idx) {
            this.idx = idx;
        }

        public static SubAgentTaskResult succeed(String result, int idx) {
            SubAgentTaskResult subAgentTaskResult = new SubAgentTaskResult();
            subAgentTaskResult.setResult(result);
            subAgentTaskResult.setSucceed(true);
            subAgentTaskResult.setIdx(idx);
            return subAgentTaskResult;
        }

        public static SubAgentTaskResult failed(Exception e, int idx) {
            SubAgentTaskResult subAgentTaskResult = new SubAgentTaskResult();
            subAgentTaskResult.setException(e);
            subAgentTaskResult.setExceptionMessage(ExceptionUtils.getStackTrace(e));
            subAgentTaskResult.setSucceed(false);
            subAgentTaskResult.setIdx(idx);
            return subAgentTaskResult;
        }
    }

    /**
     * agentPara holds the name given at construction, and agentIndex is stored as text.
     */
    public Map<String, String> toMap() {
        return new LinkedHashMap<String, String>() {{
            put("agentName", agentName);
            put("agentPara", agentParagraph);
            put("agentId", agentId);
            put("agentDesc", agentDesc);
            put("agentIndex", String.valueOf(agentIndex));
        }};
    }

    /**
     * Used only in log lines; any lookup failure yields an empty string, so logging cannot break
     * the task.
     */
    private String getReportId() {
        try {
            return this.report.getString("reportid");
        } catch (Exception e) {
            log.error("getReportId error:{}", e.getMessage());
            return "";
        }
    }
}
