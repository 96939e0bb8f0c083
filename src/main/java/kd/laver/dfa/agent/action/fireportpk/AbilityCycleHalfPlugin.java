/*
 * Runs a half-year comparison of two listed companies. For each requested capability it builds
 * background text for both companies, then in a pool task loads indicator data, calls the language
 * model and pushes a progress update. invokeAction drives this and waits for all tasks. Every task
 * uses the caller's process id and, through synPushAgentFinish, one cached process detail list.
 * getLlmSelectedFinancialReportDirs turns each company's earlier model output into chapter
 * selections for its framework, and generateOutPut filters, orders, trims, caches and joins the
 * answers.
 */
package kd.laver.dfa.agent.action.fireportpk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.business.entity.fireportpk.SelectSectionDTO;
import kd.laver.dfa.business.entity.vo.AnalysisFramework;
import kd.laver.dfa.business.enums.ReportAnalysisPromptEnum;
import kd.laver.dfa.business.fireport.AbilityCycleService;
import kd.laver.dfa.business.fireport.AnalyFrameService;
import kd.laver.dfa.common.cache.AppCacheUtil;
import kd.laver.dfa.common.chat.MessageCacheHolder;
import kd.laver.dfa.common.chat.MessageManager;
import kd.laver.dfa.common.chat.entity.ChatContext;
import kd.laver.dfa.common.chat.entity.process.ProcessDetail;
import kd.laver.dfa.common.chat.enums.StatusType;
import kd.laver.dfa.common.chat.message.ChatMessageCache;
import kd.laver.dfa.common.threads.ThreadPoolHolder;
import kd.laver.dfa.common.utils.JsonUtils;
import kd.laver.dfa.common.utils.LlmContentExtractUtils;
import kd.laver.dfa.common.utils.Pair;
import kd.laver.dfa.common.utils.StringUtils;
import kd.laver.dfa.common.utils.SysConfigServiceHelper;
import kd.laver.dfa.is.fin.document.dao.FinRptDocDirectoryDAO;
import kd.laver.dfa.is.fin.document.service.FinRptDocumentService;
import kd.laver.dfa.is.fin.document.service.impl.FinRptDocumentServiceImpl;
import kd.laver.dfa.is.report.enums.FiAnalysisEnum;
import kd.laver.dfa.is.report.enums.TaskFlowTypeEnum;
import kd.laver.dfa.is.report.utils.ReportPeriodUtils;

/**
 * Action entry point that reads everything from string-valued custom data and answers with a
 * single prompt_output entry.
 */
public class AbilityCycleHalfPlugin implements IGPTAction {
    private static final Log logger = LogFactory.getLog(AbilityCycleHalfPlugin.class);


    /**
     * The same DAO and document service instances are handed to both companies' frameworks on
     * every call.
     */
    private final FinRptDocDirectoryDAO finRptDocDirectoryDAO = new FinRptDocDirectoryDAO();
    private final FinRptDocumentService finRptDocumentService = new FinRptDocumentServiceImpl();
    private final AbilityCycleService abilityCycleService = new AbilityCycleService();
    private final AnalyFrameService analyFrameService = new AnalyFrameService();

    private final String GAI_PROMPT_BILL = "gai_prompt";

    private static final String DEFAULT = "[全文]";

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> customData) {
        // The first company is built entirely from the F-suffixed keys; the catalogue map arrives
        // as a JSON string and is parsed into a string-to-string map, and its chapter selections
        // come from that company's earlier model output.
        AnalysisFramework firstBusiness = AnalysisFramework.create()
                .setStockCode(customData.get("stockCodeF"))
                .setStockName(customData.get("stockNameF"))
                .setCatalogue(customData.get("catalogueF"))
                .setCatalogueMap(JSON.parseObject(customData.get("catalogueMapF"), new TypeReference<Map<String, String>>() {}))
                .setQuarterlyPeriod(customData.get("quarterlyPeriod"))
                .setAbilityNameAndChapterName(getLlmSelectedFinancialReportDirs(customData.get("prompt_outputF")))
                .setFinRptDocDirectoryDAO(finRptDocDirectoryDAO)
                .setFinRptDocumentService(finRptDocumentService)
                .build();
        // The second company's period is not read from input: the first company's quarterly period
        // is turned into a report date string, the date both stock codes share for it is looked
        // up, and the result is converted back to a quarterly period.
        AnalysisFramework secondBusiness = AnalysisFramework.create()
                .setStockCode(customData.get("stockCodeS"))
                .setStockName(customData.get("stockNameS"))
                .setCatalogue(customData.get("catalogueS"))
                .setCatalogueMap(JSON.parseObject(customData.get("catalogueMapS"), new TypeReference<Map<String, String>>() {}))
                .setQuarterlyPeriod(ReportPeriodUtils.convertQuarterlyPeriod(analyFrameService.getIntersectionReportDate(customData.get("stockCodeF"),
                        customData.get("stockCodeS"),ReportPeriodUtils.convertQuarterlyReportDateStr(customData.get("quarterlyPeriod")))))
                .setAbilityNameAndChapterName(getLlmSelectedFinancialReportDirs(customData.get("prompt_outputS")))
                .setFinRptDocDirectoryDAO(finRptDocDirectoryDAO)
                .setFinRptDocumentService(finRptDocumentService)
                .build();

        //能力依次经过循环大模型拿到结果，然后阻塞汇总
        List<String> capacities = JsonUtils.deserializeObject(customData.get("all"), new com.fasterxml.jackson.core.type.TypeReference<List<String>>() {});
        // The configured value is parsed as an integer, with 50000 used as the default, and is
        // passed to each background lookup as its limit.
        Integer llmInputLimit = Integer.valueOf(SysConfigServiceHelper.getConfigValue("max_frc_capability_input_length", "50000"));
        // 进程ID
        String processId = ChatContext.getCurrent().getProcessId();
        //使用多线程分别处理，每个能力跑一遍能力循环，然后结果压入集合
        List<Future<Pair<String, String>>> futures = new LinkedList<>();
        // Backgrounds are computed one after another on the calling thread before a task is
        // submitted, so only indicator loading and the model call run in parallel.
        for (String capacity : capacities) {
            //第一步,获取背景信息
            String firstBackground = firstBusiness.getBackground(capacity,llmInputLimit);
            String secondBackground = secondBusiness.getBackground(capacity,llmInputLimit);

            // A fresh map is needed per capability because the task adds the indicator entries to
            // it later; one shared map would let tasks overwrite each other's parameters.
            HashMap<String, Object> varParams = new HashMap<>();
            varParams.put("stockNameF", firstBusiness.getStockName());
            varParams.put("stockNameS", secondBusiness.getStockName());
            varParams.put("background1", firstBackground);
            varParams.put("background2", secondBackground);
            varParams.put("part", capacity);
            // The caller's RequestContext is handed to the pool together with the task.
            Future<Pair<String, String>> future = ThreadPoolHolder.FI_REPORT_PK_LLM_POOL.submit(() -> {
                logger.info("half year pk--并发调用 能力循环开始;调用入参:{}", JsonUtils.serializeObject(varParams));
                try {
                    //第二步,加载指标数据
                    String firstBackgroundQuota = abilityCycleService.loadBackgroundQuota(capacity, firstBusiness, TaskFlowTypeEnum.SEMI_ANNUAL_PK,null);
                    // Indicator data for both companies is loaded with the semi-annual comparison
                    // flow type and a null last argument.
                    String secondBackgroundQuota = abilityCycleService.loadBackgroundQuota(capacity, secondBusiness, TaskFlowTypeEnum.SEMI_ANNUAL_PK,null);
                    varParams.put("indexdataF", firstBackgroundQuota);
                    varParams.put("indexdataS", secondBackgroundQuota);
                    //第三步,指标数据 适配 上下文 上限
                    abilityCycleService.validateInputLength(firstBackground,firstBackgroundQuota,230);
                    // Both companies are checked with the same limit argument; anything thrown
                    // here goes to the catch below and marks the capacity as failed.
                    abilityCycleService.validateInputLength(secondBackground,secondBackgroundQuota,230);
                    //第四步,调用大模型
                    boolean enableTranslation = !ChatContext.getCurrent().getLang().equals(Lang.zh_CN);
                    String llmResult = AbilityCycleService.invokeLLMWithRetryAndTranslateToEnglish(capacity, FiAnalysisEnum.SEMI_FINANCIAL_REPORT_PK.getPromptId(), varParams, enableTranslation);
                    // Worker threads share one process detail list, so its remove and insert are
                    // serialized on the futures list. The lock covers only tasks from this
                    // invocation.
                    synchronized (futures) {
                        // 更新能力进度状态并推送
                        synPushAgentFinish(capacity, processId, true);
                    }
                    logger.info("财报pk--并发调用 能力循环结束:{}", JsonUtils.serializeObject(varParams));
                    return new Pair<>(capacity, llmResult);
                } catch (Exception e) {
                    logger.error("财报pk--并发调用 能力循环 出错");
                    logger.error(e);
                    synchronized (futures) {
                        // 更新能力进度状态并推送
                        synPushAgentFinish(capacity, processId, false);
                    }
                    // Returning null instead of rethrowing keeps one failed capacity from failing
                    // the whole action; the collecting loop skips nulls.
                    return null;
                }
            }, RequestContext.get());
            //放到集合
            futures.add(future);
        }

        // Results are keyed by capacity name, so a name listed twice keeps only the later answer;
        // the map's order does not matter because generateOutPut reorders it.
        HashMap<String, String> abilityChineseNameAndResult = new HashMap<>();
        try {
            // Futures are awaited in submission order, and each get blocks until that task
            // finishes.
            for (Future<Pair<String, String>> future : futures) {
                Pair<String, String> abilityResult = future.get();
                if (Objects.isNull(abilityResult)) {
                    continue;
                }
                abilityChineseNameAndResult.put(abilityResult.getKey(), abilityResult.getValue());
            }
        } catch (Exception e) {
            // Task failures are already caught inside the tasks, so this is reached only by
            // interruption, cancellation or a throwable that is not an Exception, and it aborts
            // the whole action.
            throw new RuntimeException(e);
        }

        String output = generateOutPut(abilityChineseNameAndResult);
        Map<String, String> map = new HashMap<String, String>();
        map.put("prompt_output",output);
        return map;
    }


    /**
     * Marks one capability's progress entry as succeeded or failed, moves it just ahead of the
     * first entry that has not succeeded, and pushes the updated process, so succeeded entries
     * collect at the front in completion order. Example: [A ok, B running, C running] with C
     * succeeding becomes [A, C] after removal, B is the first non-success at index 1, giving [A
     * ok, C ok, B running].
     */
    private void synPushAgentFinish(String abilityName, String processId, Boolean isSuccess) {
        ChatMessageCache messageCache = MessageCacheHolder.getCacheMessage(processId);
        kd.laver.dfa.common.chat.entity.process.Process process = messageCache.getMessage().getProcess();
        // With no process on the cached message there is nothing to update or push.
        if (process == null) {
            return;
        }
        List<ProcessDetail> details = process.getDetails();
        // Only the first entry whose type equals the ability name is changed; with no match
        // nothing is pushed.
        ProcessDetail processDetail = details.stream().filter(d -> d.getType().equals(abilityName)).findFirst().orElse(null);
        if (processDetail != null) {
            // A null flag is treated as failure because only Boolean.TRUE counts as success.
            String status = Boolean.TRUE.equals(isSuccess) ? StatusType.SUCCESS.getValue() : StatusType.ERROR.getValue();
            processDetail.setStatus(status);
            // 这里转一下位
            details.remove(processDetail);
            // 找到第一个没有成功的，插入到前面
            boolean inserted = false;
            for (int i = 0; i < details.size(); i++) {
                if (!details.get(i).getStatus().equals(StatusType.SUCCESS.getValue())) {
                    details.add(i, processDetail);
                    inserted = true;
                    break;
                }
            }
            // 其余都已成功时放到末尾
            if (!inserted) {
                // Reached when every remaining entry has succeeded, including when the list is
                // empty after removal.
                details.add(processDetail);
            }
            MessageManager.pushProcess(process);
        }
    }

    /**
     * 解析 GPT 选择的章节标题和目录名称。
     */
    private static Map<String, List<String>> getLlmSelectedFinancialReportDirs(String promptOutput) {
        // The JSON is first extracted from the raw model text, then read as a list of maps from
        // chapter key to section.
        String promptOutputJson = LlmContentExtractUtils.extractJson(promptOutput);
        List<Map<String, SelectSectionDTO.SectionDTO>> maps = JsonUtils.deserializeObject(promptOutputJson, new com.fasterxml.jackson.core.type.TypeReference<List<Map<String, SelectSectionDTO.SectionDTO>>>() {});


        // The list of maps is flattened into one map of key to catalog list; when a key appears
        // more than once, the first occurrence wins.
        Map<String, List<String>> collect = maps.stream()
                .flatMap(m -> m.entrySet().stream())
                .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue().getCatalog(), (a, b) -> a));
        logger.info("解析配置文件:{}", JsonUtils.serializeObject(collect));
        return collect;
    }

    /*
     * 过滤、排序并按总长度上限裁剪能力分析结果，缓存后拼接输出
     * */
    private String generateOutPut(HashMap<String, String> abilityChineseNameAndResult) {

        // Both limits are read from configuration, with 18000 and 50 used as defaults, and lengths
        // are compared as Java string lengths.
        Integer totalOutputLimit = Integer.valueOf(SysConfigServiceHelper.getConfigValue("max_frc_total_output_length", "18000"));
        Integer minimum = Integer.valueOf(SysConfigServiceHelper.getConfigValue("llm_minimum_output_length", "50"));
        //移除为空或字数小于最小长度的能力结果
        List<String> keys = abilityChineseNameAndResult.entrySet().stream().filter(e -> StringUtils.isBlank(e.getValue()) || e.getValue().length() < minimum)
                .map(e -> e.getKey()).collect(Collectors.toList());
        keys.stream().forEach(k -> {
            abilityChineseNameAndResult.remove(k);
        });
        // region 按预设顺序排序
        String[] sortArr = {
                ReportAnalysisPromptEnum.CORE_FINANCIAL_PERFORMANCE_ANALYSIS.getChineseName(),
                ReportAnalysisPromptEnum.MAIN_BUSINESS_CHANGE_ANALYSIS.getChineseName(),
                ReportAnalysisPromptEnum.INDUSTRY_CHANGE_ANALYSIS.getChineseName(),
                ReportAnalysisPromptEnum.STRATEGIC_TREND_ANALYSIS.getChineseName(),
                ReportAnalysisPromptEnum.COMPETITION_ANALYSIS.getChineseName(),

                ReportAnalysisPromptEnum.RISK_SCANNING_ANALYSIS.getChineseName(),
                ReportAnalysisPromptEnum.THREE_STATEMENTS_MAIN_ITEMS_ANALYSIS.getChineseName(),
                ReportAnalysisPromptEnum.HUMAN_EFFICIENCY_ANALYSIS.getChineseName(),
                ReportAnalysisPromptEnum.EXPENSE_ANALYSIS.getChineseName(),

                ReportAnalysisPromptEnum.PROFITABILITY_ANALYSIS.getChineseName(),
                ReportAnalysisPromptEnum.GROWTH_CAPABILITY_ANALYSIS.getChineseName(),
                ReportAnalysisPromptEnum.SOLVENCY_ANALYSIS.getChineseName(),

                ReportAnalysisPromptEnum.OPERATIONAL_CAPABILITY_ANALYSIS.getChineseName(),
                ReportAnalysisPromptEnum.CASH_FLOW_ANALYSIS.getChineseName(),
                ReportAnalysisPromptEnum.ASSET_QUALITY_ANALYSIS.getChineseName(),
                ReportAnalysisPromptEnum.FUTURE_PREDICTION_ANALYSIS.getChineseName()
        };

        // 结果超长时按此顺序依次移除的能力
        List<String> presetRemoveList = Arrays.asList(
                ReportAnalysisPromptEnum.EXPENSE_ANALYSIS.getChineseName(),
                ReportAnalysisPromptEnum.ASSET_QUALITY_ANALYSIS.getChineseName(),
                ReportAnalysisPromptEnum.PROFITABILITY_ANALYSIS.getChineseName(),

                ReportAnalysisPromptEnum.GROWTH_CAPABILITY_ANALYSIS.getChineseName(),
                ReportAnalysisPromptEnum.CASH_FLOW_ANALYSIS.getChineseName(),
                ReportAnalysisPromptEnum.HUMAN_EFFICIENCY_ANALYSIS.getChineseName(),
                ReportAnalysisPromptEnum.OPERATIONAL_CAPABILITY_ANALYSIS.getChineseName(),

                ReportAnalysisPromptEnum.THREE_STATEMENTS_MAIN_ITEMS_ANALYSIS.getChineseName(),
                ReportAnalysisPromptEnum.COMPETITION_ANALYSIS.getChineseName()
        );

        // Names found in the ranking are moved into the ordered map and removed from the source
        // map, so afterwards the source holds only unranked names.
        LinkedHashMap<String, String> sortedMap = new LinkedHashMap<>();
        for (String name : sortArr) {
            if (abilityChineseNameAndResult.containsKey(name)) {
                sortedMap.put(name, abilityChineseNameAndResult.get(name));
                abilityChineseNameAndResult.remove(name);
            }
        }
        // Unranked capabilities follow the ranked ones, in the source map's iteration order.
        sortedMap.putAll(abilityChineseNameAndResult);

        // endregion
        // region 循环删除超出长度的能力导致的数据
        List<String> removeList = new LinkedList<>(abilityChineseNameAndResult.keySet());
        removeList.addAll(presetRemoveList);

        // The total is recomputed every pass. Example: 20000 characters with an expense result of
        // 1500 drops it to 18500, still over 18000, so the next name is tried; a name already
        // absent uses up a pass without shortening anything.
        while (!removeList.isEmpty() && sortedMap.values().stream().mapToInt(m -> m.length()).sum() > totalOutputLimit) {
            logger.info("能力分析结果集超长，丢弃能力：{}", removeList.get(0));
            sortedMap.remove(removeList.get(0));
            removeList.remove(0);
        }
        // 缓存能力分析结果
        AppCacheUtil.put("DFA_ABILITY_INFO_" + ChatContext.getCurrent().getProcessId(), new ArrayList<>(sortedMap.values()));
        // endregion

        return sortedMap.values().stream().collect(Collectors.joining("\n"));
    }
}
