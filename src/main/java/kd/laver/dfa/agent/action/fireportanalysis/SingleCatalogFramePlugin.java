/*
 * Turns a model's answer into analysis steps for the chat's progress display. The JSON in
 * prompt_output is parsed for an "analysis" list of step names, and each name becomes a pending
 * step in the current process, which is then pushed. The action returns the catalogue with spaces
 * removed and a JSON list of descriptions for the chosen steps, taken from a fixed table.
 */
package kd.laver.dfa.agent.action.fireportanalysis;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.business.enums.ReportAnalysisPromptEnum;
import kd.laver.dfa.common.chat.MessageCacheHolder;
import kd.laver.dfa.common.chat.MessageManager;
import kd.laver.dfa.common.chat.entity.ChatContext;
import kd.laver.dfa.common.chat.entity.process.Process;
import kd.laver.dfa.common.chat.entity.process.ProcessDetail;
import kd.laver.dfa.common.chat.enums.StatusType;
import kd.laver.dfa.common.chat.message.ChatMessageCache;
import kd.laver.dfa.common.utils.CollectionUtils;
import kd.laver.dfa.common.utils.JsonUtils;
import kd.laver.dfa.common.utils.LlmContentExtractUtils;
import kd.laver.dfa.common.utils.StringEscapeUtils;

/**
 * 根据大模型输出推送分析目录的插件。
 */
public class SingleCatalogFramePlugin implements IGPTAction {

    private static final Log logger = LogFactory.getLog(SingleCatalogFramePlugin.class);

    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        String catalogue = params.get("catalogue");

        String promptOutput = params.get("prompt_output");
        List<String> abilityNames = extractionCapacity(promptOutput);

        String analysis = pushCatalogue(abilityNames);
        Map<String, String> map = new HashMap<>();
        map.put("contents", catalogue.replaceAll("\u3000", "").replaceAll(" ", ""));
        map.put("analysis", analysis);
        return map;
    }


    private String buildDescription(List<String> capacities) {
        return null;
    }


    /**
     * Unescapes Java escape sequences in the raw output, then passes it through extractJson and
     * extractContentAfterThink before deserialising it into a map of string lists.
     */
    private static List<String> extractionCapacity(String promptOutput) {
        HashMap<String, List<String>> map;
        try {
            String json = StringEscapeUtils.unescapeJava(promptOutput);
            String result = LlmContentExtractUtils.extractJson(json);
            result = LlmContentExtractUtils.extractContentAfterThink(result);
            map = JsonUtils.deserializeObject(result, new TypeReference<HashMap<String, List<String>>>() {
            });
        } catch (Exception e) {
            // Any failure in these steps is logged and rethrown as KDBizException carrying the raw
            // prompt_output.
            logger.error(e);
            throw new KDBizException("parse prompt_output error. prompt_output is " + promptOutput);
        }
        // A present key with a null value returns null, which pushCatalogue treats as an empty
        // list.
        if (!map.containsKey("analysis")) {
            throw new KDBizException("parse prompt_output error. analysis not exist. prompt_output is " + promptOutput);
        }
        return map.get("analysis");
    }

    /**
     * Uses the process cached for the current chat when there is one, otherwise a fresh Process.
     * The first detail is marked SUCCESS before the empty check, so an empty or null list still
     * completes that step but returns null without a push.
     */
    protected String pushCatalogue(List<String> abilityNames) {
        List<Map<String, String>> analysis = new ArrayList<>(16);
        Map<String, Map<String, String>> analysisMap = convertAnalysis();
        Process process = new Process();
        if (ChatContext.hasCurrent()) {
            ChatMessageCache cache = MessageCacheHolder.getCacheMessage(ChatContext.getCurrent().getProcessId());
            process = cache.getMessage().getProcess();
        }
        process.getDetails().get(0).setStatus(StatusType.SUCCESS.getValue());
        if (CollectionUtils.isEmpty(abilityNames)) {
            return null;
        }
        List<ProcessDetail> processDetailList = process.getDetails();
        abilityNames.forEach(abilityName -> {
            ProcessDetail processDetail = new ProcessDetail();
            processDetail.setTitle(ReportAnalysisPromptEnum.getAnalysisNameForChineseName(abilityName));
            processDetail.setType(abilityName);
            processDetail.setEstimatedTime(10000);
            processDetail.setStatus(StatusType.PENDING.getValue());
            processDetail.setList(new ArrayList<>());
            // Each new step is inserted after the first detail at its position in the list, so
            // [A, B, C] gives [first, A, B, C], the order of the returned JSON.
            processDetailList.add(1 + abilityNames.indexOf(abilityName), processDetail);

            // Names missing from the table still get a step but add nothing to the JSON; ["费用分析",
            // "X"] yields two new steps and the one-element list [{"费用分析": ...}].
            if (analysisMap.containsKey(abilityName)) {
                analysis.add(analysisMap.get(abilityName));
            }
        });

        if (CollectionUtils.isEmpty(processDetailList)) {
            return null;
        }
        // The process is pushed once, after all steps are added, with the first step done and the
        // new ones pending.
        MessageManager.pushProcess(process);
        return JsonUtils.serializeObject(analysis);
    }

    /**
     * Builds a new table on each call: sixteen analysis names, each mapped to a one-entry map from
     * that name to its description, which is the element shape of the returned JSON. Lookup is by
     * exact name.
     */
    protected Map<String, Map<String, String>> convertAnalysis() {
        return new HashMap<String, Map<String, String>>(16) {
            {
                put("核心财务表现", new HashMap<String, String>() {{
                    put("核心财务表现", "分析最终的经营结果表现，洞察分析核心经营指标的变化特征及背后的业务动因");
                }});
                put("主营业务变化分析", new HashMap<String, String>() {{
                    put("主营业务变化分析", "从产品、行业、地区、客户等维度分析主营业务变化，识别业务贡献及新兴业务、萎缩业务");
                }});
                put("行业变化分析", new HashMap<String, String>() {{
                    put("行业变化分析", "分析洞察该公司该报告期所处行业行业及产业链变化特征");
                }});
                put("战略动向分析", new HashMap<String, String>() {{
                    put("战略动向分析", "分析洞察战略动向、核心策略、战略执行效果，需要包含下列文字或相近的目录。【经营情况讨论与分析、报告期内公司所处行业情况、报告期内公司从事的业务情况、报告期内核心竞争力分析、报告期内核心竞争力分析、报告期内主要经营情况、公司关于公司未来发展的讨论与分析】");
                }});
                put("竞争分析", new HashMap<String, String>() {{
                    put("竞争分析", "与同行业竞争对手进行横向比较分析，发现竞争优劣势");
                }});
                put("风险扫描", new HashMap<String, String>() {{
                    put("风险扫描", "分析需要分析各类风险，包括财务风险、非财务风险，需要包含下列文字或相近的目录。【报告期内公司所处行业情况、报告期内公司从事的业务情况、经营情况、资产及负债状况分析、公司未来发展的展望】");
                }});
                put("三表主要项目分析", new HashMap<String, String>() {{
                    put("三表主要项目分析", "识别三表主要资产、负债、成本费用的异常变化项目，分析异常变化的原因及风险");
                }});
                put("人效分析", new HashMap<String, String>() {{
                    put("人效分析", "分析洞察人力资源效率情况");
                }});
                put("费用分析", new HashMap<String, String>() {{
                    put("费用分析", "分析洞察费用变化趋势及费用控制能力");
                }});
                put("盈利能力分析", new HashMap<String, String>() {{
                    put("盈利能力分析", "分析盈利可持续及盈利质量情况");
                }});
                put("成长能力分析", new HashMap<String, String>() {{
                    put("成长能力分析", "分析成长趋势，评估企业持续成长潜力");
                }});
                put("偿债能力分析", new HashMap<String, String>() {{
                    put("偿债能力分析", "评估长短期债务风险，判断企业财务安全性");
                }});
                put("营运能力分析", new HashMap<String, String>() {{
                    put("营运能力分析", "分析主要资产的运营效率情况，评估企业运营管理水平");
                }});
                put("现金流分析", new HashMap<String, String>() {{
                    put("现金流分析", "分析现金流结构与质量，评估企业现金流");
                }});
                put("资产质量分析", new HashMap<String, String>() {{
                    put("资产质量分析", "分析资产质量，评估资产结构合理性");
                }});
                put("未来预测", new HashMap<String, String>() {{
                    put("未来预测", "结合行业趋势与公司战略布局，对未来3-5年营收及利润进行情景推演预测");
                }});
            }
        };
    }


}
