/*
 * Runs one financial report analysis request. It parses a model's JSON pick of report chapters per
 * ability and builds an AnalysisFramework from the request params. It then marks the chat process
 * details as loading and sends one LLM task per ability, plus one summary task, to a shared thread
 * pool. Each ability task loads indicator data, checks input length, calls the model and moves its
 * process detail to SUCCESS or ERROR under a lock. When all tasks end, the results are filtered,
 * ordered, cut to a total length, cached and returned as "prompt_output".
 */
package kd.laver.dfa.agent.action.fireportanalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import kd.laver.dfa.agent.chat.business.ChatDataManager;
import kd.laver.dfa.agent.mservice.workflow.utils.CallBackUtils;
import kd.laver.dfa.agent.utils.OneCompanyFinRptProcessSetHelper;
import kd.laver.dfa.business.entity.fireportanalysis.StockReportInfo;
import kd.laver.dfa.business.entity.fireportpk.SelectSectionDTO;
import kd.laver.dfa.business.entity.vo.AnalysisFramework;
import kd.laver.dfa.business.enums.ReportAnalysisPromptEnum;
import kd.laver.dfa.business.fireport.AbilityCycleService;
import kd.laver.dfa.business.fireport.AnalyFrameService;
import kd.laver.dfa.business.utils.LlmOutputUtils;
import kd.laver.dfa.common.cache.AppCacheUtil;
import kd.laver.dfa.common.chat.MessageCacheHolder;
import kd.laver.dfa.common.chat.MessageManager;
import kd.laver.dfa.common.chat.entity.ChatContext;
import kd.laver.dfa.common.chat.entity.process.ProcessData;
import kd.laver.dfa.common.chat.entity.process.ProcessDetail;
import kd.laver.dfa.common.chat.enums.StatusType;
import kd.laver.dfa.common.chat.message.ChatMessageCache;
import kd.laver.dfa.common.files.model.FileCoverText;
import kd.laver.dfa.common.llm.CosmicGaiServiceHelper;
import kd.laver.dfa.common.threads.ThreadPoolHolder;
import kd.laver.dfa.common.utils.JsonUtils;
import kd.laver.dfa.common.utils.LlmContentExtractUtils;
import kd.laver.dfa.common.utils.Pair;
import kd.laver.dfa.common.utils.StringUtils;
import kd.laver.dfa.common.utils.SysConfigServiceHelper;
import kd.laver.dfa.is.fin.document.dao.FinRptDocDirectoryDAO;
import kd.laver.dfa.is.fin.document.service.FinRptDocumentService;
import kd.laver.dfa.is.fin.document.service.impl.FinRptDocumentServiceImpl;
import kd.laver.dfa.is.report.enums.TaskFlowTypeEnum;

import static kd.laver.dfa.business.enums.ReportAnalysisPromptEnum.ASSET_QUALITY_ANALYSIS;
import static kd.laver.dfa.business.enums.ReportAnalysisPromptEnum.CASH_FLOW_ANALYSIS;
import static kd.laver.dfa.business.enums.ReportAnalysisPromptEnum.COMPETITION_ANALYSIS;
import static kd.laver.dfa.business.enums.ReportAnalysisPromptEnum.CORE_FINANCIAL_PERFORMANCE_ANALYSIS;
import static kd.laver.dfa.business.enums.ReportAnalysisPromptEnum.EXPENSE_ANALYSIS;
import static kd.laver.dfa.business.enums.ReportAnalysisPromptEnum.FUTURE_PREDICTION_ANALYSIS;
import static kd.laver.dfa.business.enums.ReportAnalysisPromptEnum.GROWTH_CAPABILITY_ANALYSIS;
import static kd.laver.dfa.business.enums.ReportAnalysisPromptEnum.HUMAN_EFFICIENCY_ANALYSIS;
import static kd.laver.dfa.business.enums.ReportAnalysisPromptEnum.INDUSTRY_CHANGE_ANALYSIS;
import static kd.laver.dfa.business.enums.ReportAnalysisPromptEnum.MAIN_BUSINESS_CHANGE_ANALYSIS;
import static kd.laver.dfa.business.enums.ReportAnalysisPromptEnum.OPERATIONAL_CAPABILITY_ANALYSIS;
import static kd.laver.dfa.business.enums.ReportAnalysisPromptEnum.PROFITABILITY_ANALYSIS;
import static kd.laver.dfa.business.enums.ReportAnalysisPromptEnum.RISK_SCANNING_ANALYSIS;
import static kd.laver.dfa.business.enums.ReportAnalysisPromptEnum.SOLVENCY_ANALYSIS;
import static kd.laver.dfa.business.enums.ReportAnalysisPromptEnum.STRATEGIC_TREND_ANALYSIS;
import static kd.laver.dfa.business.enums.ReportAnalysisPromptEnum.THREE_STATEMENTS_MAIN_ITEMS_ANALYSIS;

/**
 * Plugin entry point for a GPT action; a single instance's service fields are read from every
 * worker task it submits.
 */
public class SingleAbilityCycleNewPlugin implements IGPTAction {

    private static final Log logger = LogFactory.getLog(SingleAbilityCycleNewPlugin.class);

    /**
     * These four service objects are created once per plugin instance; the DAO and document
     * service are also handed to the framework, so all ability tasks share them.
     */
    private final FinRptDocDirectoryDAO finRptDocDirectoryDAO = new FinRptDocDirectoryDAO();

    private final FinRptDocumentService finRptDocumentService = new FinRptDocumentServiceImpl();

    private final AbilityCycleService abilityCycleService = new AbilityCycleService();

    private final AnalyFrameService analyFrameService = new AnalyFrameService();

    private static final Long PROMPT_ID_CHINESE_FINANCIAL_REPORT = 2214713989269563392L;
    private static final Long PROMPT_ID_ENGLISH_FINANCIAL_REPORT = 2214729317655522304L;

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        // Expected params: stockCode, quarterlyPeriod, stockName, catalogue, catalogueMap (a JSON
        // object of strings), industryCode, industry, prompt_output and an optional userInput.
        logger.info("SingleAbilityCycleNewPlugin_params 入参:{}", JsonUtils.serializeObject(params));

        String stockCode = params.get("stockCode");
        String reportDate = params.get("quarterlyPeriod");
        // The fetched stock info is used only to build the cover title that the summary task later
        // puts into its output.
        StockReportInfo info = analyFrameService.fetchStockReportData(stockCode, reportDate);
        info.getStockName();
        FileCoverText fileCoverText = new SingleAnalyFrameNewPlugin().genCoverTitle(info, reportDate);
        logger.info("fileCoverText:{}", JsonUtils.serializeObject(fileCoverText));

        long startTime = System.currentTimeMillis();
        // catalogueMap is parsed with fastjson, while the ability-to-chapters map comes from the
        // model output in prompt_output.
        AnalysisFramework framework = AnalysisFramework.create()
                .setStockCode(params.get("stockCode"))
                .setStockName(params.get("stockName"))
                .setCatalogue(params.get("catalogue"))
                .setCatalogueMap(JSON.parseObject(params.get("catalogueMap"), new TypeReference<Map<String, String>>() {
                }))
                .setIndustry(params.get("industryCode"))
                .setQuarterlyPeriod(params.get("quarterlyPeriod"))
                .setAbilityNameAndChapterName(getLlmSelectedFinancialReportDirs(params.get("prompt_output")))
                .setFinRptDocDirectoryDAO(finRptDocDirectoryDAO)
                .setFinRptDocumentService(finRptDocumentService)
                .build();
        long frameworkBuiltTime = System.currentTimeMillis();
        logger.info("framework build finish. cost:{}", frameworkBuiltTime - startTime);

        // The process id is read once on the calling thread and captured by every task, so all
        // status pushes target the same cached message.
        String processId = ChatContext.getCurrent().getProcessId();
        // This runs to completion before any task is submitted, so no later loading push can reset
        // a detail a worker has already marked finished; it also delays the start by about 100 ms
        // per matched detail.
        batchStartAgent(processId);


        // 简报分析
        Future<String> reportFuture = ThreadPoolHolder.FI_REPORT_FIN_RPT_LLM_POOL.submit(() -> {
            try {
                // The summary uses a fixed quota name rather than an ability name; any failure is
                // logged and yields an empty string, so a broken summary never fails the whole
                // action.
                String markdownReportData = abilityCycleService.loadBackgroundQuota("财报分析简报", framework, TaskFlowTypeEnum.ANNUAL_ANALYSIS, null);
                HashMap<String, Object> tParams = new HashMap<>();
                tParams.put("companyname", framework.getStockName());
                tParams.put("reportdata", markdownReportData);

                Long promptId = ChatContext.getCurrent().getLang().equals(Lang.zh_CN) ? PROMPT_ID_CHINESE_FINANCIAL_REPORT : PROMPT_ID_ENGLISH_FINANCIAL_REPORT;

                return LlmOutputUtils.replaceRptTitle(fileCoverText, LlmOutputUtils.removeThinkTag(CosmicGaiServiceHelper.syncCallLlm("", promptId, tParams)));
            } catch (Exception e) {
                logger.error(e);
                return "";
            }
        }, RequestContext.get());

        // The config value is parsed with Integer.parseInt, so a non-numeric setting throws here,
        // before any ability task is submitted.
        int llmInputLimit = Integer.parseInt(SysConfigServiceHelper.getConfigValue("max_fra_capability_input_length", "60000"));
        // The global flag picks which prompt id variant each ability name resolves to.
        boolean isGlobal = OneCompanyFinRptProcessSetHelper.isGlobal(framework.getStockCode());
        // Futures are kept in submission order, and the same list object is the monitor used by
        // the workers' synchronized blocks.
        List<Future<Pair<String, String>>> futures = new LinkedList<>();
        for (String abilityName : framework.getAbilityNameAndChapterName().keySet()) {
            long start = System.currentTimeMillis();
            Long promptId = ReportAnalysisPromptEnum.getPromptIdForChineseName(isGlobal, abilityName);
            // The background text is built on the calling thread and capped by llmInputLimit
            // before the task is queued, so this loop does real work per ability.
            String finalBackgroundPdf = framework.getBackground(abilityName, llmInputLimit);
            String quarterlyPeriod = framework.getQuarterlyPeriod();
            Future<Pair<String, String>> future = ThreadPoolHolder.FI_REPORT_FIN_RPT_LLM_POOL.submit(() -> {
                try {
                    long taskStartTime = System.currentTimeMillis();
                    logger.info("ability analysis begin:{}.timeMillis:{}", abilityName, taskStartTime);
                    String backgroundQuota = this.abilityCycleService.loadBackgroundQuota(abilityName, framework, TaskFlowTypeEnum.ANNUAL_ANALYSIS, null);
                    HashMap<String, Object> varParams = new HashMap<>();
                    varParams.put("background", finalBackgroundPdf);
                    varParams.put("part", abilityName);
                    varParams.put("indexdata", backgroundQuota);
                    // For this one prompt id, the raw indicator data is also logged.
                    if (promptId.longValue() == 2204448400668132352L) {
                        logger.info("三表原始数据：{}", backgroundQuota);
                    }
                    varParams.put("report", quarterlyPeriod);
                    varParams.put("industry", params.get("industry"));

                    // For this prompt id the quota is read as a comma list of companies: "A,B,C"
                    // gives company1 "A" and company2 "B", "A" gives company2 "", and a blank
                    // quota gives "" for both.
                    if (promptId.longValue() == 2208144402755381248L){
                        varParams.put("stockName",framework.getStockName());
                        varParams.put("company1",  StringUtils.isNotBlank(backgroundQuota) ? backgroundQuota.split(",")[0] : "");
                        varParams.put("company2", StringUtils.isNotBlank(backgroundQuota) ? backgroundQuota.split(",").length > 1 ?backgroundQuota.split(",")[1]:"" : "");
                    }
                    logger.info(backgroundQuota);
                    logger.info(finalBackgroundPdf);
                    // If the input is too long this throws. The catch below then pushes the
                    // failure and returns null, so the ability is left out of the output.
                    this.abilityCycleService.validateInputLength(finalBackgroundPdf, backgroundQuota);

                    long quotaLoadedTime = System.currentTimeMillis();
                    logger.info("ability analysis backgroundQuota finish:{}.cost:{}", abilityName, quotaLoadedTime - taskStartTime);

                    // Any chat language other than zh_CN asks the service to return English.
                    boolean englishResultFlag = !ChatContext.getCurrent().getLang().equals(Lang.zh_CN);
                    String llmResult = AbilityCycleService.invokeLLMWithRetryAndTranslateToEnglish(abilityName, promptId, varParams, englishResultFlag);
                    long llmInvokedTime = System.currentTimeMillis();
                    logger.info("ability analysis llm Invoke finish:{}.cost:{}", abilityName, llmInvokedTime - quotaLoadedTime);
                    // The futures list doubles as the lock that serialises workers editing and
                    // pushing the shared process detail list.
                    synchronized (futures) {
                        synPushAgentFinish(abilityName, processId, true);
                    }
                    long finishPushedTime = System.currentTimeMillis();
                    logger.info("ability analysis synPushAgentFinish finish:{}.cost:{}", abilityName, finishPushedTime - llmInvokedTime);
                    return new Pair<>(abilityName, llmResult);
                } catch (Exception e) {
                    logger.error("财报解读--并发调用 能力循环 出错", e);
                    synchronized (futures) {
                        // The failure is pushed as ERROR, so the detail does not stay in the
                        // loading state.
                        synPushAgentFinish(abilityName, processId, false);
                    }
                    // A null result marks failure; the collector skips it, so that ability is
                    // missing from the output rather than empty.
                    return null;
                }
            }, RequestContext.get());
            // Only preparation and submission are timed here, since the task itself runs
            // asynchronously.
            logger.info("当前调用大模型循环能力：{}，总耗时：{}", abilityName, System.currentTimeMillis() - start);
            futures.add(future);
        }
        HashMap<String, String> abilityChineseNameAndResult = new HashMap<>();
        try {
            // Each get blocks with no timeout, so the method waits until every ability task has
            // ended, in submission order.
            for (Future<Pair<String, String>> future : futures) {
                Pair<String, String> abilityResult = future.get();
                if (Objects.isNull(abilityResult)) {
                    continue;
                }
                abilityChineseNameAndResult.put(abilityResult.getKey(), abilityResult.getValue());
            }


            // The summary is awaited only after all ability tasks and is added to the chat as a
            // report message.
            String report = reportFuture.get();
            ChatDataManager.addReportMessage(report);
            logger.info("short report:{}", report);
        } catch (Exception e) {
            // Checked exceptions from the waits are wrapped, which ends the action without
            // building output.
            throw new RuntimeException(e);
        }
        String output = generateOutPut(abilityChineseNameAndResult);

        Map<String, String> map = new HashMap<>();
        map.put("prompt_output", output);
        //缓存报告文件所需要的 操作ID
        Long promptId = ChatContext.getCurrent().getLang().equals(Lang.zh_CN) ? 2192153438056999936L : 2214682494249216000L;
        HashMap<String, Object> cache = new HashMap<>();
        cache.put("userInput", params.getOrDefault("userInput", ""));
        cache.put("promptId", promptId);
        cache.put("prompt_output", output);
        CallBackUtils.cacheLLMInvokeParam(ChatContext.getCurrent().getProcessId(), cache);
        logger.info("财报解读，分能力循环总耗时：{}", System.currentTimeMillis() - startTime);
        return map;
    }

    private  String generateOutPut(HashMap<String, String> abilityChineseNameAndResult){
        // Defaults are 18000 characters for the whole output and 50 for a single result.
        int totalOutputLimit = Integer.parseInt(SysConfigServiceHelper.getConfigValue("max_fra_total_output_length", "18000"));
        Integer minimum = Integer.valueOf(SysConfigServiceHelper.getConfigValue("llm_minimum_output_length", "50"));
        // Results that are blank or shorter than the minimum are dropped first, so they can't take
        // a place in the ordering or count toward the total.
        List<String> keys =  abilityChineseNameAndResult.entrySet().stream().filter(e -> StringUtils.isBlank(e.getValue()) || e.getValue().length() < minimum).map(e -> e.getKey()).collect(Collectors.toList());
        keys.stream().forEach(k -> {
            abilityChineseNameAndResult.remove(k);
        });

        // Fixed display order for known abilities.
        String[] sortArr = {
                CORE_FINANCIAL_PERFORMANCE_ANALYSIS.getChineseName(),
                MAIN_BUSINESS_CHANGE_ANALYSIS.getChineseName(),
                INDUSTRY_CHANGE_ANALYSIS.getChineseName(),
                STRATEGIC_TREND_ANALYSIS.getChineseName(),
                COMPETITION_ANALYSIS.getChineseName(),
                RISK_SCANNING_ANALYSIS.getChineseName(),
                THREE_STATEMENTS_MAIN_ITEMS_ANALYSIS.getChineseName(),
                HUMAN_EFFICIENCY_ANALYSIS.getChineseName(),
                EXPENSE_ANALYSIS.getChineseName(),
                PROFITABILITY_ANALYSIS.getChineseName(),
                GROWTH_CAPABILITY_ANALYSIS.getChineseName(),
                SOLVENCY_ANALYSIS.getChineseName(),
                OPERATIONAL_CAPABILITY_ANALYSIS.getChineseName(),
                CASH_FLOW_ANALYSIS.getChineseName(),
                ASSET_QUALITY_ANALYSIS.getChineseName(),
                FUTURE_PREDICTION_ANALYSIS.getChineseName()
        };

        // Order in which known abilities are dropped when the output is too long. Core
        // performance, main business, industry change, strategic trend, risk scanning, solvency
        // and future prediction are not listed, so they are never dropped and can on their own
        // push the output past the limit.
        List<String> presetRemoveList = Arrays.asList(
                EXPENSE_ANALYSIS.getChineseName(),
                ASSET_QUALITY_ANALYSIS.getChineseName(),
                PROFITABILITY_ANALYSIS.getChineseName(),
                GROWTH_CAPABILITY_ANALYSIS.getChineseName(),
                CASH_FLOW_ANALYSIS.getChineseName(),
                HUMAN_EFFICIENCY_ANALYSIS.getChineseName(),
                OPERATIONAL_CAPABILITY_ANALYSIS.getChineseName(),
                THREE_STATEMENTS_MAIN_ITEMS_ANALYSIS.getChineseName(),
                COMPETITION_ANALYSIS.getChineseName()
        );

        // Known names are moved into the ordered map and removed from the source, so afterwards
        // the source holds only names missing from sortArr.
        LinkedHashMap<String, String> sortedMap = new LinkedHashMap<>();
        for (String name : sortArr) {
            if (abilityChineseNameAndResult.containsKey(name)) {
                sortedMap.put(name, abilityChineseNameAndResult.get(name));
                abilityChineseNameAndResult.remove(name);
            }
        }
        // Unknown abilities go after the ordered ones, in HashMap order.
        sortedMap.putAll(abilityChineseNameAndResult);

        // Unknown abilities are dropped before any preset one. Example with limit 18000: core
        // 8000, risk 6000, expense 5000 and competition 3000 total 22000; removing expense leaves
        // 17000, so the loop stops.
        List<String> removeList = new LinkedList<>(abilityChineseNameAndResult.keySet());
        removeList.addAll(presetRemoveList);

        // The total is recomputed each pass; removing a name that is not present changes nothing
        // and simply moves on to the next name.
        while (!removeList.isEmpty() && sortedMap.values().stream().mapToInt(String::length).sum() > totalOutputLimit) {
            logger.info("能力分析结果集超长，丢弃能力：{}", removeList.get(0));
            sortedMap.remove(removeList.get(0));
            removeList.remove(0);
        }

        // The kept results are cached per process id in the same order as the joined output.
        AppCacheUtil.put("DFA_ABILITY_INFO_" + ChatContext.getCurrent().getProcessId(), new ArrayList<>(sortedMap.values()));
        return String.join("\n", sortedMap.values());
    }

    /**
     * description: 推送agent完成消息
     */
    private void synPushAgentFinish(String abilityName, String processId, Boolean isSuccess) {
        // Callers hold the futures lock, because this method changes the shared detail list and
        // pushes it. A null process, or no detail whose type equals the ability name, means
        // nothing is pushed.
        ChatMessageCache messageCache = MessageCacheHolder.getCacheMessage(processId);
        kd.laver.dfa.common.chat.entity.process.Process process = messageCache.getMessage().getProcess();
        if (process == null) {
            return;
        }
        List<ProcessDetail> details = process.getDetails();
        ProcessDetail processDetail = details.stream().filter(d -> d.getType().equals(abilityName)).findFirst().orElse(null);
        if (processDetail != null) {
            String status = isSuccess ? StatusType.SUCCESS.getValue() : StatusType.ERROR.getValue();
            processDetail.setStatus(status);
            // The finished detail is moved to just before the first detail that is not SUCCESS.
            // Example: [A SUCCESS, B LOADING, C LOADING], and C succeeds, giving [A, C, B]. An
            // ERROR detail counts as not SUCCESS, so later successes are placed above it.
            details.remove(processDetail);
            boolean inserted = false;
            for (int i = 0; i < details.size(); i++) {
                if (!details.get(i).getStatus().equals(StatusType.SUCCESS.getValue())) {
                    details.add(i, processDetail);
                    inserted = true;
                    break;
                }
            }
            // 其余节点均已完成时追加到末尾
            if (!inserted) {
                details.add(processDetail);
            }
            MessageManager.pushProcess(process);
        }
    }

    /**
     * description: 解析小模型输出的结果，转为 能力名称：财报目录
     */
    private static Map<String, List<String>> getLlmSelectedFinancialReportDirs(String promptOutput) {
        // The model output is expected to hold a JSON array of objects, each mapping an ability
        // name to a section with a catalog list. These are flattened, and a repeated ability name
        // keeps its first catalog. Collectors.toMap builds a HashMap, so the order of abilities in
        // the prompt is not kept.
        String promptOutputJson = LlmContentExtractUtils.extractJson(promptOutput);
        List<Map<String, SelectSectionDTO.SectionDTO>> maps = JsonUtils.deserializeObject(promptOutputJson, new com.fasterxml.jackson.core.type.TypeReference<List<Map<String, SelectSectionDTO.SectionDTO>>>() {
        });
        return maps.stream()
                .flatMap(m -> m.entrySet().stream())
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getCatalog(), (a, b) -> a));
    }

    /**
     * description: 批量着色agent
     */
    private void batchStartAgent(String processId) {
        // A null process leaves every detail as it is and pushes nothing.
        ChatMessageCache messageCache = MessageCacheHolder.getCacheMessage(processId);
        kd.laver.dfa.common.chat.entity.process.Process process = messageCache.getMessage().getProcess();
        if (process == null) {
            return;
        }
        for (ProcessDetail processDetail : process.getDetails()) {
            // Only details whose type maps to a non-blank agent message are set to LOADING; the
            // others keep their current status.
            String message = ReportAnalysisPromptEnum.getAgentMessageFroChineseName(processDetail.getType());
            if (StringUtils.isNotBlank(message)) {
                processDetail.setStatus(StatusType.LOADING.getValue());
                ProcessData processData = new ProcessData("", "", message, StatusType.LOADING.getValue());
                // The detail's list is replaced by one loading entry carrying that message.
                processDetail.setList(Collections.singletonList(processData));
                // The whole process is pushed once per matched detail, with a 100 ms pause after
                // each, so n matches take about n times 100 ms.
                MessageManager.pushProcess(process);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupted pause is wrapped and thrown, which ends invokeAction before
                    // any analysis task is submitted.
                    throw new RuntimeException(e);
                }
            }
        }
    }
}
