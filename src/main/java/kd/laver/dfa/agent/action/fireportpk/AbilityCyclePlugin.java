/*
 * Compares two companies' financial reports one analysis ability at a time and merges the model's
 * answers into a single text. invokeAction builds a "first" and a "second" AnalysisFramework from
 * the request parameters, reading each side's chosen report chapters from an earlier model output.
 * It then submits one model-call task per ability to a shared pool. As each task ends,
 * synPushAgentFinish updates and reorders the matching progress entry of the chat process. The
 * caller waits on every future and hands the non-null results to generateOutPut, which filters,
 * orders and trims them, caches them per process id and joins them for the "prompt_output" key.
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

public class AbilityCyclePlugin implements IGPTAction {
    private final static Log logger = LogFactory.getLog(AbilityCyclePlugin.class);
    /**
     * These four collaborators are created once per plugin instance and are shared by all ability
     * tasks; the DAO and document service are also handed to both frameworks.
     */
    private final FinRptDocDirectoryDAO finRptDocDirectoryDAO = new FinRptDocDirectoryDAO();
    private final FinRptDocumentService finRptDocumentService = new FinRptDocumentServiceImpl();
    private final AbilityCycleService abilityCycleService = new AbilityCycleService();
    private final AnalyFrameService analyFrameService = new AnalyFrameService();
    private final String GAI_PROMPT_BILL = "gai_prompt";
    private final static String DEFAULT = "[全文]";

    /**
     * Both sides must be built before any task is submitted, because every task reads
     * firstBusiness and secondBusiness; the second side's period is not taken from the request but
     * derived from the report dates the two stock codes have in common for the requested quarter.
     */
    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        // 组装主传参数
        AnalysisFramework firstBusiness = AnalysisFramework.create()
                .setStockCode(params.get("stockCodeF"))
                .setStockName(params.get("stockNameF"))
                .setCatalogue(params.get("catalogueF"))
                .setCatalogueMap(JSON.parseObject(params.get("catalogueMapF"), new TypeReference<Map<String, String>>() {
                }))
                .setQuarterlyPeriod(params.get("quarterlyPeriod"))
                .setAbilityNameAndChapterName(getLlmSelectedFinancialReportDirs(params.get("prompt_outputF")))
                .setFinRptDocDirectoryDAO(finRptDocDirectoryDAO)
                .setFinRptDocumentService(finRptDocumentService)
                .build();
        // 组装副传参数
        AnalysisFramework secondBusiness = AnalysisFramework.create()
                .setStockCode(params.get("stockCodeS"))
                .setStockName(params.get("stockNameS"))
                .setCatalogue(params.get("catalogueS"))
                .setCatalogueMap(JSON.parseObject(params.get("catalogueMapS"), new TypeReference<Map<String, String>>() {
                }))

                .setQuarterlyPeriod(ReportPeriodUtils.convertQuarterlyPeriod(
                        analyFrameService.getIntersectionReportDate(
                                params.get("stockCodeF"),
                                params.get("stockCodeS"),
                                ReportPeriodUtils.convertQuarterlyReportDateStr(params.get("quarterlyPeriod")))))
                .setAbilityNameAndChapterName(getLlmSelectedFinancialReportDirs(params.get("prompt_outputS")))
                .setFinRptDocDirectoryDAO(finRptDocDirectoryDAO)
                .setFinRptDocumentService(finRptDocumentService)
                .build();

        // Each entry of "all" is an ability name; it selects the background text, is passed to the
        // model as "part" and becomes the key of that ability's result.
        List<String> capacities = JsonUtils.deserializeObject(params.get("all"), new com.fasterxml.jackson.core.type.TypeReference<List<String>>() {
        });
        // Character budget for one side's background text, read from system config with a default
        // of 50000; both sides get the same limit.
        Integer llmInputLimit = Integer.valueOf(SysConfigServiceHelper.getConfigValue("max_frc_capability_input_length", "50000"));
        // Read once on the calling thread and captured by every task, so all progress updates
        // target the same process.
        String processId = ChatContext.getCurrent().getProcessId();
        // Besides holding the futures in submission order, this list is the lock that serializes
        // progress updates from the pool threads.
        List<Future<Pair<String, String>>> futures = new LinkedList<>();
        for (String capacity : capacities) {
            // Backgrounds are built sequentially on the calling thread before the task is
            // submitted; only the indicator loading and the model call run in parallel.
            String firstBackground = firstBusiness.getBackground(capacity, llmInputLimit);
            String secondBackground = secondBusiness.getBackground(capacity, llmInputLimit);
            // A fresh map per ability, because the task later adds indexdataF and indexdataS to it
            // on its own thread.
            HashMap<String, Object> varParams = new HashMap<>();
            varParams.put("stockNameF", firstBusiness.getStockName());
            varParams.put("stockNameS", secondBusiness.getStockName());
            varParams.put("background1", firstBackground);
            varParams.put("background2", secondBackground);
            varParams.put("part", capacity);
            // The current RequestContext is handed to the pool together with the task.
            Future<Pair<String, String>> future = ThreadPoolHolder.FI_REPORT_PK_LLM_POOL.submit(() -> {
                logger.info("财报pk--并发调用 能力循环开始;调用入参:{}", JsonUtils.serializeObject(varParams));
                try {

                    // 加载数据
                    String firstBackgroundQuota = abilityCycleService.loadBackgroundQuota(capacity, firstBusiness, TaskFlowTypeEnum.ANNUAL_PK, null);
                    // Indicator data is loaded for both sides with the annual comparison flow type
                    // and a null last argument.
                    String secondBackgroundQuota = abilityCycleService.loadBackgroundQuota(capacity, secondBusiness, TaskFlowTypeEnum.ANNUAL_PK, null);
                    varParams.put("indexdataF", firstBackgroundQuota);
                    varParams.put("indexdataS", secondBackgroundQuota);
                    // 校验长度
                    abilityCycleService.validateInputLength(firstBackground, firstBackgroundQuota, 230);
                    // Any exception thrown by these checks or by the loading above falls into the
                    // catch below, so that ability is marked as failed and contributes no result.
                    abilityCycleService.validateInputLength(secondBackground, secondBackgroundQuota, 230);

                    // 标识是否需要翻译成英文
                    boolean enableTranslation = !ChatContext.getCurrent().getLang().equals(Lang.zh_CN);
                    String llmResult = AbilityCycleService.invokeLLMWithRetryAndTranslateToEnglish(
                            capacity,
                            FiAnalysisEnum.FINANCIAL_REPORT_PK.getPromptId(),
                            varParams, enableTranslation);
                    // The detail list of the shared process is reordered in place, so concurrent
                    // finishes must not interleave.
                    synchronized (futures) {
                        synPushAgentFinish(capacity, processId, true);
                    }
                    logger.info("财报pk--并发调用 能力循环结束:{}", JsonUtils.serializeObject(varParams));
                    // The ability name travels with the answer so the collector can key results
                    // without relying on future order.
                    return new Pair<>(capacity, llmResult);
                } catch (Exception e) {
                    // The error is logged and the entry is marked ERROR; returning null tells the
                    // collector to skip this ability.
                    logger.error("财报pk--并发调用 能力循环 出错");
                    logger.error(e);
                    synchronized (futures) {
                        synPushAgentFinish(capacity, processId, false);
                    }
                }
                return null;

            }, RequestContext.get());
            futures.add(future);
        }

        HashMap<String, String> abilityChineseNameAndResult = new HashMap<>();
        try {
            for (Future<Pair<String, String>> future : futures) {
                // get blocks in submission order, so the slowest earlier task delays reading later
                // ones; any failure of get discards the results collected so far and aborts the
                // whole action as a RuntimeException.
                Pair<String, String> abilityResult = future.get();
                if (Objects.isNull(abilityResult)) {
                    continue;
                }
                // If an ability name appears twice in "all", the later result overwrites the
                // earlier one.
                abilityChineseNameAndResult.put(abilityResult.getKey(), abilityResult.getValue());
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // 给过滤一遍结果
        String output = generateOutPut(abilityChineseNameAndResult);

        // Only the filtered, ordered and joined text is returned, under a single key.
        Map<String, String> map = new HashMap<>();
        map.put("prompt_output", output);

        return map;

    }

    /**
     * Sets the status of the first progress detail whose type equals the ability name, then moves
     * it just before the first detail that is not SUCCESS. Example: [A success, B running, C
     * running] and C succeeds gives [A, C, B]; if B then fails it is reinserted in front of the
     * first non-success entry, which is B's own slot after C, giving [A, C, B error]. Finished
     * items thus gather at the top in completion order.
     */
    private void synPushAgentFinish(String abilityName, String processId, Boolean isSuccess) {
        ChatMessageCache messageCache = MessageCacheHolder.getCacheMessage(processId);
        kd.laver.dfa.common.chat.entity.process.Process process = messageCache.getMessage().getProcess();
        // Without a process or a matching detail nothing is changed and nothing is pushed.
        if (process == null) {
            return;
        }
        List<ProcessDetail> details = process.getDetails();
        ProcessDetail processDetail = details.stream().filter(d -> d.getType().equals(abilityName)).findFirst().orElse(null);
        if (processDetail == null) {
            return;
        }
        // 更新状态
        String status = Boolean.TRUE.equals(isSuccess) ?
                StatusType.SUCCESS.getValue() :
                StatusType.ERROR.getValue();
        processDetail.setStatus(status);
        // 调整顺序，把调整顺序到第一个没完成的位置
        details.remove(processDetail);
        boolean inserted = false;
        for (int i = 0; i < details.size(); i++) {
            if (!details.get(i).getStatus().equals(StatusType.SUCCESS.getValue())) {
                details.add(i, processDetail);
                inserted = true;
                break;
            }
        }
        // 没有未完成的项时放到末尾
        if (!inserted) {
            details.add(processDetail);
        }

        // The whole process, with the new status and order, is pushed after the list is
        // rearranged.
        MessageManager.pushProcess(process);
    }

    /**
     * 获取AI选择的章节结果
     */
    private static Map<String, List<String>> getLlmSelectedFinancialReportDirs(String promptOutput) {
        // 解析结果
        String promptOutputJson = LlmContentExtractUtils.extractJson(promptOutput);
        // The JSON is pulled out of the free-form model answer first; it is expected to be a list
        // of objects mapping an ability name to its selected section.
        List<Map<String, SelectSectionDTO.SectionDTO>> maps = JsonUtils.deserializeObject(promptOutputJson, new com.fasterxml.jackson.core.type.TypeReference<List<Map<String, SelectSectionDTO.SectionDTO>>>() {
        });
        // All maps are flattened into ability name to catalog list; when the same name occurs in
        // several maps, the first occurrence is kept.
        Map<String, List<String>> collect = maps.stream()
                .flatMap(m -> m.entrySet().stream())
                .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue().getCatalog(), (a, b) -> a));

        logger.info("解析配置文件:{}", JsonUtils.serializeObject(collect));
        return collect;
    }


    /**
     * 这个方法可能参与删除LLM并发调用结果;
     */
    private String generateOutPut(HashMap<String, String> abilityChineseNameAndResult) {
        // Upper bound, in String.length characters, on the combined length of all results kept;
        // default 18000.
        Integer totalOutputLimit = Integer.valueOf(SysConfigServiceHelper.getConfigValue("max_frc_total_output_length", "18000"));

        // 需要把 内容量不足的删一下 默认50
        Integer minimum = Integer.valueOf(SysConfigServiceHelper.getConfigValue("llm_minimum_output_length", "50"));
        // Blank results and results shorter than the configured minimum (default 50) are dropped
        // first, so a 40-character answer never reaches ordering or trimming.
        List<String> keys = abilityChineseNameAndResult.entrySet().stream()
                .filter(e -> (StringUtils.isBlank(e.getValue()) || e.getValue().length() < minimum))
                .map(e -> e.getKey()).collect(Collectors.toList());
        keys.stream().forEach(k -> {
            abilityChineseNameAndResult.remove(k);
        });

        // 将结果按照预置顺序排序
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
        // 预设需要删除的key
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

        // Results named in sortArr are moved across in that order; because each is removed from
        // the source map, whatever remains there afterwards is only names outside sortArr,
        // appended after them in HashMap order.
        LinkedHashMap<String, String> sortedMap = new LinkedHashMap<>();
        for (String name : sortArr) {
            if (abilityChineseNameAndResult.containsKey(name)) {
                sortedMap.put(name, abilityChineseNameAndResult.get(name));
                abilityChineseNameAndResult.remove(name);
            }
        }
        sortedMap.putAll(abilityChineseNameAndResult);
        // Drop order for trimming: first the names outside sortArr, then the preset list in its
        // written order; names absent from sortedMap still use up one step without effect.
        List<String> removeList = new LinkedList<>(abilityChineseNameAndResult.keySet());
        removeList.addAll(presetRemoveList);
        // 如果超长
        while (!removeList.isEmpty() && sortedMap.values().stream().mapToInt(m -> m.length()).sum() > totalOutputLimit) {
            logger.info("能力分析结果集超长，丢弃能力：{}", removeList.get(0));
            sortedMap.remove(removeList.get(0));
            removeList.remove(0);
        }
        // 加到缓存里
        AppCacheUtil.put("DFA_ABILITY_INFO_" + ChatContext.getCurrent().getProcessId(),
                new ArrayList<>(sortedMap.values()));
        // Results are joined with a single newline and carry no headings, so each model answer has
        // to identify its own ability.
        return sortedMap.values().stream().collect(Collectors.joining("\n"));
    }
}
