/*
 * Reads a report's stored framework JSON into a paragraph outline and numbers its levels. It then
 * creates one DynamicReportAgent per leaf section, meaning a top-level paragraph without children
 * or each direct child of a top-level paragraph. Ids encode position as agent_i or agent_i_j, and
 * collectionAgentResults rebuilds those ids from the outline it is given to stitch results back in
 * outline order. Two kinds of model calls happen: an optional renaming pass whose failure is only
 * logged, and a merge pass for parent paragraphs that have their own content, retried while
 * responses come back empty.
 */
package kd.laver.dfa.agent.agents.fireport.factory;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.agent.agents.fireport.agent.AgentPlan;
import kd.laver.dfa.agent.agents.fireport.agent.DynamicReportAgent;
import kd.laver.dfa.agent.agents.fireport.agent.ReportAgent;
import kd.laver.dfa.agent.agents.fireport.agent.handler.ReportGenerateStepHandler;
import kd.laver.dfa.agent.agents.fireport.entity.LLmMessage;
import kd.laver.dfa.agent.agents.fireport.entity.MessageRole;
import kd.laver.dfa.agent.agents.fireport.llm.CosmicLlmClientImpl;
import kd.laver.dfa.agent.agents.fireport.llm.LlmClient;
import kd.laver.dfa.agent.agents.fireport.prompt.PromptService;
import kd.laver.dfa.agent.agents.fireport.utils.LLMResultParser;
import kd.laver.dfa.common.enums.PromptEnum;
import kd.laver.dfa.common.utils.CollectionUtils;
import kd.laver.dfa.common.utils.JsonUtils;
import kd.laver.dfa.erp.business.reportframework.entity.FrameworkConverter;
import kd.laver.dfa.erp.common.dto.RptFrameInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class RealAgentCoreFactorFactory implements AgentCoreFactorFactory{


    private static final Log logger = LogFactory.getLog(RealAgentCoreFactorFactory.class);
    /**
     * Upper bound on attempts in retryLLm; a response that is still empty after the last attempt
     * is returned as it is.
     */
    protected static final int MAX_RETRY_TIMES = 3;
    /**
     * Shared by executeContent; generateAgentList builds its own local PromptService instead.
     */
    protected final PromptService promptService = new PromptService();

    @Override
    public FrameworkConverter.FrameworkOutline createFramework(DynamicObject report) {
        // The framework is kept as a JSON string in the report field analysisframemd_tag and is
        // mapped to RptFrameInfo before the outline is taken from it.
        String framework = report.getString("analysisframemd_tag");
        RptFrameInfo rptFrameInfo = JsonUtils.deserializeObject(framework, RptFrameInfo.class);
        // Levels are then rewritten in place from the top: top paragraphs get 1, their children 2,
        // grandchildren 3.
        FrameworkConverter.FrameworkOutline rptFramework = rptFrameInfo.getRptFramework();
        // 调整层级数据
        adjustParagraphLevel(rptFramework.getAllParagraphs(), 1);
        return rptFramework;
    }

    @Override
    public List<ReportAgent> generateAgentList(FrameworkConverter.FrameworkOutline frameworkOutline,
        String gaiSessionId,ReportGenerateStepHandler handler,DynamicObject report) {
        //  基于初始报告情况, 生成对应的智能体, 智能体需要的 上下文 以分析环境为准
        List<ReportAgent> agentList = new LinkedList<>();
        // A running counter across all agents, independent of i and j: for paragraphs A (no
        // children) and B (children B0, B1) the agents are idx 0 agent_0, idx 1 agent_1_0 and idx
        // 2 agent_1_1.
        int agentIdx = 0;
        // Only top-level paragraphs and their direct children become agents; deeper paragraphs are
        // reached only through the child Paragraph object handed to each agent.
        for (int i = 0; i < frameworkOutline.getAllParagraphs().size(); i++) {
            FrameworkConverter.Paragraph paragraph = frameworkOutline.getAllParagraphs().get(i);
            // 如果没有子章节, 直接使用本段落
            if(CollectionUtils.isEmpty(paragraph.getSubParagraphs())){
                // Top-level leaves get a null parent datasource.
                agentList.add(
                    new DynamicReportAgent(agentIdx++,
                        "agent_" + i,
                        paragraph.getParagraphName(),
                        paragraph.getParagraphContent(),
                        paragraph, handler,report,
                        null,gaiSessionId));
            } else {
                // 存在子章节一级, 则按照子章节进行拆分
                for (int j = 0; j < paragraph.getSubParagraphs().size(); j++) {
                    FrameworkConverter.Paragraph subParagraph = paragraph.getSubParagraphs().get(j);
                    // A child agent receives its parent's datasource only when the parent reports
                    // hasConfigAny; otherwise null is passed.
                    agentList.add(new DynamicReportAgent(
                        agentIdx++,
                        "agent_"+i+"_"+j,
                        subParagraph.getParagraphName(),
                        subParagraph.getParagraphContent(),
                        subParagraph, handler,report,
                        paragraph.hasConfigAny() ? paragraph.getParagraphDataSource() : null,
                        gaiSessionId));
                }
            }
        }
        // 优化智能体名称
        try {
            // Uses a different prompt id than the merge client in retryLLm.
            LlmClient client = new CosmicLlmClientImpl(PromptEnum.DEEP_V3_COMMON_PROMPT.getPromptId(),gaiSessionId);
            PromptService promptService = new PromptService();
            List<LLmMessage> messages = new LinkedList<>();
            messages.add(new LLmMessage(MessageRole.SYSTEM, promptService.getPlanOptimizePromptSystem()));
            // Sends a JSON list of task_name, task_desc and agent_idx (as a string) per agent,
            // plus the agent count; LinkedHashMap keeps the keys in that order.
            messages.add(new LLmMessage(MessageRole.USER, promptService.getPlanOptimizePromptUser(
                JsonUtils.serializeObject(agentList.stream().map(item->new LinkedHashMap<String,String>(){{
                    put("task_name",item.agentName());
                    put("task_desc", item.agentDesc());
                    put("agent_idx",String.valueOf(item.agentIdx()));
                }}).collect(Collectors.toList())),agentList.size())));
            String result = client.invokeSync(messages);
            // 替换智能体名称
            List<AgentPlan> plans = JsonUtils.deserializeObject(LLMResultParser.extractTasksContent(result,"agents",""),new TypeReference<List<AgentPlan>>(){});
            // The counter makes every agentIdx unique, so toMap never meets a duplicate key here.
            Map<Integer, ReportAgent> agentMap = agentList.stream().collect(Collectors.toMap(ReportAgent::agentIdx,item->item));
            for (AgentPlan plan : plans) {
                // A non-numeric agent_idx makes parseInt throw, which ends the loop through the
                // outer catch while earlier renames stay applied; an index that matches no agent
                // is skipped.
                ReportAgent agent = agentMap.getOrDefault(Integer.parseInt(plan.getAgent_idx()),null);
                if(Objects.isNull(agent)) continue;
                // Only the display name changes; agentId stays the same, so collectionAgentResults
                // still finds each agent.
                agent.setAgentName(plan.getAgent_name());
            }
        } catch (Exception e) {
            // On any failure the agents keep their paragraph names and the list is still returned.
            logger.error("尝试进行智能体名称优化失败: {}", ExceptionUtils.getStackTrace(e));
        }
        try{
            // The cast holds because every entry was created as a DynamicReportAgent above; any
            // error here is swallowed so logging cannot change the result.
            logger.info("generateAgentList_RESULT:{}", JsonUtils.serializeObject(agentList.stream().map(item -> ((DynamicReportAgent)item).toMap()).collect(Collectors.toList())));
        } catch (Exception e){

        }
        return agentList;
    }

    @Override
    public String collectionAgentResults(List<ReportAgent> agentList, FrameworkConverter.FrameworkOutline outline,
        String gaiSessionId) {
        // 基于 report outline 的段落顺序进行输出
        Map<String, ReportAgent> agentMap = agentList.stream().collect(Collectors.toMap(ReportAgent::agentId, agent -> agent));
        // 按照 paragraph 的顺序进行输出
        StringBuilder sb = new StringBuilder();
        // Walking the outline rather than the agent list fixes the output order; an agent whose id
        // matches no position is ignored, and a missing agent adds an empty string.
        for (int i = 0; i < outline.getAllParagraphs().size(); i++) {
            FrameworkConverter.Paragraph paragraph = outline.getAllParagraphs().get(i);
            String topAgentId = "agent_" + i;
            if(CollectionUtils.isEmpty(paragraph.getSubParagraphs())){
                // 若无子段落, 则在此一级输出
                ReportAgent agent = agentMap.getOrDefault(topAgentId, null);
                sb.append(extraData(agent));
            } else {
                // 若无段落说明, 则基于子章节进行收口
                if(StringUtils.isNotEmpty(paragraph.getParagraphContent())){
                    // 如果段落说明不为空, 同样对子结果进行合并
                    logger.info("定级父章节说明不为空, 特殊兼容:{}.", paragraph.getParagraphName());
                    // A parent with its own content gets a model-written summary over its
                    // children, followed by the children's raw results.
                    sb.append(executeContent(agentMap, paragraph,i,gaiSessionId));
                } else {
                    // A parent without content is emitted as its title line, then each child's
                    // result on its own line.
                    sb.append(paragraph.currentParagraphTitle()).append("\n");
                    for (int j = 0; j < paragraph.getSubParagraphs().size(); j++) {
                        String subAgentId = "agent_" + i + "_" + j;
                        ReportAgent subAgent = agentMap.getOrDefault(subAgentId, null);
                        sb.append(extraData(subAgent));
                        sb.append("\n");
                    }
                }
            }
            // Each top-level paragraph block ends with a blank line.
            sb.append("\n\n");
        }
        return sb.toString();
    }
    /**
     * Yields an empty string when the agent is absent or has produced no result yet.
     */
    private String extraData(ReportAgent agent){
        if(Objects.isNull(agent)) return "";
        if(Objects.isNull(agent.result())) return "";
        return agent.result().getResultContent();
    }


    /**
     * Recursive: sets each paragraph's level, then replaces its children with the same list after
     * numbering them one level deeper; a null or empty list is returned unchanged and ends the
     * recursion.
     */
    private List<FrameworkConverter.Paragraph> adjustParagraphLevel(List<FrameworkConverter.Paragraph> allParagraphs, int level) {
        if (CollectionUtils.isEmpty(allParagraphs)) return allParagraphs;
        for (FrameworkConverter.Paragraph paragraph : allParagraphs) {
            paragraph.setLevel(level);
            paragraph.setSubParagraphs(adjustParagraphLevel(paragraph.getSubParagraphs(), level+1));
        }
        return allParagraphs;
    }

    /**
     * Collects the children's results twice: raw for the final text, and with heading lines
     * removed as input to the model. The model gets the parent's content, that stripped data and
     * the parent's title, and the analysis section of its reply is placed before the raw child
     * results. Any exception falls back to the parent title followed by the raw child results.
     */
    private String executeContent(Map<String, ReportAgent> agentMap, FrameworkConverter.Paragraph paragraph,int pIndex,String gaiSessionId) {
        StringBuilder childResults = new StringBuilder();
        for (int j = 0; j < paragraph.getSubParagraphs().size(); j++) {
            String subAgentId = "agent_"+pIndex+"_" + j;
            ReportAgent subAgent = agentMap.getOrDefault(subAgentId, null);
            childResults.append(extraData(subAgent));
            childResults.append("\n");
        }
        // 对所有的子节点, 进行合并汇聚
        try {
            // On success the output starts with a newline and the extracted analysis, not the
            // parent title that the fallback path uses.
            StringBuilder resultBuilder = new StringBuilder();
            // 标注一个换行
            resultBuilder.append("\n");
            StringBuilder dataBuilder = new StringBuilder();
            for (int j = 0; j < paragraph.getSubParagraphs().size(); j++) {
                String subAgentId = "agent_"+pIndex+"_" + j;
                ReportAgent subAgent = agentMap.getOrDefault(subAgentId, null);
                // Drops lines starting with #, e.g. a child result of ## Revenue then Up 5%
                // becomes just Up 5%; an empty result still yields one empty line.
                String data = Arrays.stream(extraData(subAgent).split("\n"))
                        .filter(line -> !line.startsWith("#"))
                        .collect(Collectors.joining("\n"));
                dataBuilder.append(data);
                // A dashed line separates each child's data so the model can tell children apart.
                dataBuilder.append("\n").append("---------------------------------------").append("\n");
            }
            List<LLmMessage> messages = new LinkedList<>();
            messages.add(new LLmMessage(MessageRole.SYSTEM, promptService.getParentCombineAnalysisSystem()));
            messages.add(new LLmMessage(MessageRole.USER, promptService
                    .getParentCombineAnalysisUser(paragraph.currentParagraphContent(),
                            dataBuilder.toString(),
                            paragraph.currentParagraphTitle()
                    )));
            // retryLLm appends to this messages list in place.
            String result = retryLLm(messages,gaiSessionId);
            // Keeps only the content the parser extracts under the analysis tag of the reply.
            resultBuilder.append(LLMResultParser.extractTasksContent(result,"analysis",""));
            resultBuilder.append("\n").append(childResults);
            return resultBuilder.toString();
        } catch (Exception e) {
            logger.error("顶级章节进行子章节合并错误. para:{}, e:{}", paragraph.getParagraphName(), ExceptionUtils.getStackTrace(e));
            // Built from the raw child results gathered before the try block, so it is available
            // even if the model call failed.
            return paragraph.currentParagraphTitle() + "\n" + childResults;
        }
    }

    /**
     * Makes up to MAX_RETRY_TIMES calls with one client, extending the caller's message list as a
     * conversation: a non-empty reply is appended as an assistant message and ends the loop, while
     * an empty or null reply adds an empty assistant message plus a user prompt to try again.
     * Replies of empty, empty, then text grow a two-message list to seven.
     */
    private String retryLLm(List<LLmMessage> messages, String gaiSessionId) {
        // Overwritten by every call, so this placeholder is returned only if the loop never runs;
        // after all-empty attempts the last empty or null reply is returned.
        String result = "【任务执行结果为空!!】";
        final CosmicLlmClientImpl analysisClient = new CosmicLlmClientImpl(PromptEnum.DEEP_R1_GENHTML_PROMPT.getPromptId(),gaiSessionId);
        for (int i = 0; i < MAX_RETRY_TIMES; i++) {
            logger.info("retryAnalysis_LLM: 次数：{} 输入：{}", i, JsonUtils.serializeObject(messages));
            result = analysisClient.invokeSync(messages);
            logger.info("retryAnalysis_LLM: 次数：{} 输出：{}", i, result);
            if(!StringUtils.isEmpty(result)){
                messages.add(new LLmMessage(MessageRole.ASSISTANT, result));
                break;
            } else {
                messages.add(new LLmMessage(MessageRole.ASSISTANT,""));
                messages.add(new LLmMessage(MessageRole.USER, "分析响应结果为空, 请重新检查任务, 再次执行你的任务!! "));
            }
        }
        logger.info("retryAnalysis_LLM: 最终结果：{}", result);
        return result;
    }

}
