/*
 * Runs the half-year financial report analysis for one chat process. An AnalysisFramework is built
 * from the request parameters and from the model's earlier chapter selection, each matching
 * process step is marked as loading, and then one LLM analysis per selected ability, plus one
 * summary report, is submitted to a shared thread pool. Each ability task records its outcome in
 * the cached process detail list under a lock on the futures list, so finished steps move ahead of
 * unfinished ones. The request thread waits for every task, then filters, orders and trims the
 * results to a total length limit, caches them, and returns them under "prompt_output".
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
import kd.laver.dfa.business.entity.fireportpk.SelectSectionDTO;
import kd.laver.dfa.business.entity.vo.AnalysisFramework;
import kd.laver.dfa.business.enums.ReportAnalysisHalfPromptEnum;
import kd.laver.dfa.business.enums.ReportAnalysisPromptEnum;
import kd.laver.dfa.business.fireport.AbilityCycleService;
import kd.laver.dfa.business.utils.LlmOutputUtils;
import kd.laver.dfa.common.cache.AppCacheUtil;
import kd.laver.dfa.common.chat.MessageCacheHolder;
import kd.laver.dfa.common.chat.MessageManager;
import kd.laver.dfa.common.chat.entity.ChatContext;
import kd.laver.dfa.common.chat.entity.process.ProcessData;
import kd.laver.dfa.common.chat.entity.process.ProcessDetail;
import kd.laver.dfa.common.chat.enums.StatusType;
import kd.laver.dfa.common.chat.message.ChatMessageCache;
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

/**
 * One instance holds the DAO and services that are handed to the framework and shared by every
 * worker task it submits.
 */
public class SingleAbilityCycleHalfPlugin implements IGPTAction{
    private static final Log logger = LogFactory.getLog(SingleAbilityCycleHalfPlugin.class);
    private final FinRptDocDirectoryDAO finRptDocDirectoryDAO = new FinRptDocDirectoryDAO();
    private final FinRptDocumentService finRptDocumentService = new FinRptDocumentServiceImpl();
    private final AbilityCycleService abilityCycleService = new AbilityCycleService();
    /**
     * The two prompt ids for the summary report; the Chinese one is used only when the chat
     * language is zh_CN.
     */
    private static final Long PROMPT_ID_CHINESE_FINANCIAL_REPORT = 2214713989269563392L;
    private static final Long PROMPT_ID_ENGLISH_FINANCIAL_REPORT = 2214729317655522304L;

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        // startTime is the base for both the framework build timing and the total timing logged
        // before returning. catalogueMap is parsed as a JSON object of strings. prompt_output is
        // parsed by getLlmSelectedFinancialReportDirs, whose keys become the abilities looped over
        // below.
        long startTime = System.currentTimeMillis();
        // 建立分析框架
        AnalysisFramework framework = AnalysisFramework.create()
                .setStockCode(params.get("stockCode"))
                .setStockName(params.get("stockName"))
                .setCatalogue(params.get("catalogue"))
                .setCatalogueMap(JSON.parseObject(params.get("catalogueMap"), new TypeReference<Map<String, String>>() {
                }))
                .setIndustry(params.get("industryCode"))
                .setQuarterlyPeriod(params.get("quarterlyPeriod"))
                // 解析大模型选中的能力和章节
                .setAbilityNameAndChapterName(getLlmSelectedFinancialReportDirs(params.get("prompt_output")))
                .setFinRptDocDirectoryDAO(finRptDocDirectoryDAO)
                .setFinRptDocumentService(finRptDocumentService)
                .build();
        long frameworkBuiltTime = System.currentTimeMillis();
        logger.info("half year framework build finish. cost:{}", frameworkBuiltTime - startTime);

        // The process id links to the cached message whose process details batchStartAgent and
        // synPushAgentFinish update. batchStartAgent runs before any task is submitted, so a
        // LOADING state cannot overwrite a finish state pushed by a fast task.
        String processId = ChatContext.getCurrent().getProcessId();
        this.batchStartAgent(processId);

        // The summary report runs alongside the ability tasks. Any exception inside it is logged
        // and turned into an empty string, so a failure there only leaves the report empty.
        Future<String> reportFuture = ThreadPoolHolder.FI_REPORT_FIN_RPT_LLM_POOL.submit(() -> {
            try {
                String markdownReportData = abilityCycleService.loadBackgroundQuota("财报分析简报", framework, TaskFlowTypeEnum.SEMI_ANNUAL_ANALYSIS, null);
                HashMap<String, Object> param = new HashMap<>();
                param.put("companyname", framework.getStockName());
                param.put("reportdata", markdownReportData);
                Long promptId = ChatContext.getCurrent().getLang().equals(Lang.zh_CN) ? PROMPT_ID_CHINESE_FINANCIAL_REPORT : PROMPT_ID_ENGLISH_FINANCIAL_REPORT;
                // removeThinkTag strips the model's think section before the text becomes the
                // report message.
                return LlmOutputUtils.removeThinkTag(CosmicGaiServiceHelper.syncCallLlm("", promptId, param));
            } catch (Exception e) {
                logger.error(e);
                return "";
            }
        }, RequestContext.get());

        // 大模型传参
        int llmInputLimit = Integer.parseInt(SysConfigServiceHelper.getConfigValue("max_fra_capability_input_length", "60000"));
        // 是否全球企业
        boolean global = OneCompanyFinRptProcessSetHelper.isGlobal(framework.getStockCode());

        // 能力循环结果
        List<Future<Pair<String,String>>> futures = new LinkedList<>();
        logger.info("half year abilityNameAndChapterName:{}", JSON.toJSONString(framework.getAbilityNameAndChapterName().keySet()));
        // One task is submitted per key. The map was built with a first-wins merge, so each
        // ability name is analysed once.
        for (String abilityName : framework.getAbilityNameAndChapterName().keySet()) {
            long start = System.currentTimeMillis();
            // 获取当前能力对应的promptId
            Long promptId = ReportAnalysisHalfPromptEnum.getPromptIdForChineseName(global, abilityName);
            // 获取当前能力匹配的分析框架背景PDF内容
            String finalBackgroundPdf = framework.getBackground(abilityName, llmInputLimit);
            // 报告期
            String quarterlyPeriod = framework.getQuarterlyPeriod();
            //线程池提交线程
            Future<Pair<String,String>> future = ThreadPoolHolder.FI_REPORT_FIN_RPT_LLM_POOL.submit(() -> {
                try {
                    // 获取当前能力需要传递的底层指标数据
                    long taskStartTime = System.currentTimeMillis();
                    logger.info("half year ability analysis begin:{}.timeMillis:{}", abilityName, taskStartTime);
                    String backgroundQuota = abilityCycleService.loadBackgroundQuota(abilityName, framework, TaskFlowTypeEnum.SEMI_ANNUAL_ANALYSIS, null);

                    // 组装大模型传参
                    HashMap<String, Object> varParams = new HashMap<>();
                    varParams.put("background", finalBackgroundPdf);
                    varParams.put("part", abilityName);
                    varParams.put("indexdata", backgroundQuota);
                    varParams.put("report", quarterlyPeriod);
                    varParams.put("industry", params.get("industry"));
                    // promptId is unboxed for this comparison, so a null id from the enum lookup
                    // throws here and is handled by the failure path. For this prompt,
                    // backgroundQuota is read as a comma-separated list: "A,B,C" gives company1 A
                    // and company2 B, "A" gives A and an empty company2, and a blank value gives
                    // two empty strings.
                    if (promptId == 2208144402755381248L) {
                        varParams.put("stockName", framework.getStockName());
                        varParams.put("company1", StringUtils.isNotBlank(backgroundQuota) ? backgroundQuota.split(",")[0] : "");
                        varParams.put("company2", StringUtils.isNotBlank(backgroundQuota) ? (backgroundQuota.split(",").length > 1 ? backgroundQuota.split(",")[1] : "") : "");
                    }
                    // 校验输入参数长度,超过一定阈值就抛出异常
                    abilityCycleService.validateInputLength(finalBackgroundPdf, backgroundQuota);
                    long quotaLoadedTime = System.currentTimeMillis();
                    logger.info("half year ability analysis backgroundQuota finish:{}.cost:{}", abilityName, quotaLoadedTime - taskStartTime);
                    // 提示词调用重试机制
                    boolean enableTranslation = !ChatContext.getCurrent().getLang().equals(Lang.zh_CN);
                    logger.info("half year abilityName:{},promptId:{},quarterlyPeriod:{},finalBackgroundPdf：{},backgroundQuota:{}", abilityName, promptId, quarterlyPeriod, finalBackgroundPdf, backgroundQuota);
                    String llmResult = AbilityCycleService.invokeLLMWithRetryAndTranslateToEnglish(abilityName, promptId, varParams, enableTranslation);
                    long llmInvokedTime = System.currentTimeMillis();
                    logger.info("half year ability analysis llm Invoke finish:{}.cost:{}", abilityName, llmInvokedTime - quotaLoadedTime);

                    // Worker threads share the same process detail list, so locking on futures
                    // lets only one thread at a time reorder and push it.
                    synchronized (futures) {
                        // 标识当前能力已完成
                        synPushAgentFinish(abilityName, processId, true);
                    }
                    long finishPushedTime = System.currentTimeMillis();
                    logger.info("half year ability analysis synPushAgentFinish finish:{}.cost:{}", abilityName, finishPushedTime - llmInvokedTime);
                    // The pair carries the ability name, so results can be matched to abilities
                    // even though tasks finish in any order.
                    return new Pair<>(abilityName,llmResult);
                } catch (Exception e) {
                    logger.error("half year SingleAbilityCycleHalfPlugin err", e);
                    // The failure path passes false, so the detail is set to ERROR. The null
                    // returned below is skipped when results are collected.
                    synchronized (futures) {
                        synPushAgentFinish(abilityName, processId, false);
                    }
                    return null;
                }
            }, RequestContext.get());
            // The logged time covers only the work done on this thread before the task is queued:
            // prompt lookup, background extraction and submission. The task's own stages are
            // logged inside it.
            logger.info("当前调用大模型循环能力：{}，总耗时：{}", abilityName, System.currentTimeMillis() - start);
            // The LinkedList keeps submission order. It also serves as the lock object shared by
            // all tasks.
            futures.add(future);
        }

        // A HashMap does not keep order; generateOutPut imposes the display order later.
        HashMap<String, String> abilityChineseNameAndResult = new HashMap<>();
        try {
            // Futures are read in submission order, and each get blocks until that task ends. Each
            // task catches Exception itself, so a failed ability arrives as a null pair, which is
            // skipped.
            for (Future<Pair<String,String>> future : futures) {
                Pair<String, String> abilityResult = future.get();
                if (Objects.isNull(abilityResult)){
                    continue;
                }
                abilityChineseNameAndResult.put(abilityResult.getKey(),abilityResult.getValue());
            }
            // The summary report is awaited only after all ability results are in, and it is added
            // as a chat message before the output is built.
            String report = reportFuture.get();
            ChatDataManager.addReportMessage(report);
        } catch (Exception e) {
            // An interruption or an execution failure during any get aborts the whole action with
            // an unchecked exception, and no output is returned.
            throw new RuntimeException(e);
        }
        /** 后处理输出 **/
        String output = generateOutPut(abilityChineseNameAndResult);
        Map<String, String> map = new HashMap<>();
        map.put("prompt_output", output);

        // 缓存大模型调用参数
        Long promptId = ChatContext.getCurrent().getLang().equals(Lang.zh_CN) ? 2192153438056999936L : 2214682494249216000L;
        HashMap<String, Object> cache = new HashMap<>();
        cache.put("userInput", params.getOrDefault("userInput", ""));
        cache.put("promptId", promptId);
        cache.put("prompt_output", output);
        CallBackUtils.cacheLLMInvokeParam(ChatContext.getCurrent().getProcessId(), cache);

        logger.info("财报解读，分能力循环总耗时：{}", System.currentTimeMillis() - startTime);
        return map;
    }

    /**
     * 生成后处理输出
     *
     * @param abilityChineseNameAndResult 能力与结果映射
     * @return 后处理输出
     */
    private String generateOutPut(HashMap<String, String> abilityChineseNameAndResult) {
        // The defaults are 18000 characters for the whole output and 50 for each ability result.
        int totalOutputLimit = Integer.parseInt(SysConfigServiceHelper.getConfigValue("max_fra_total_output_length", "18000"));
        Integer minimum = Integer.valueOf(SysConfigServiceHelper.getConfigValue("llm_minimum_output_length", "50"));
        // Blank results and results shorter than the minimum are dropped first. With the default
        // of 50, a 30-character result is removed before ordering and never counts toward the
        // total. The keys are collected into a list first, so the map is not modified while its
        // entries are being streamed.
        List<String> keys = abilityChineseNameAndResult.entrySet().stream().filter(e -> StringUtils.isBlank(e.getValue()) ||e.getValue().length() <minimum ).map(Map.Entry::getKey).collect(Collectors.toList());
        keys.stream().forEach(k -> {
            abilityChineseNameAndResult.remove(k);
        });
        // sortArr fixes the display order of known abilities. The preset list below fixes the
        // order in which they are dropped when the output is too long.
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
        // 预先设置输出超长时的删除列表
        List<String> presetRemoveList = Arrays.asList(
                ReportAnalysisPromptEnum.EXPENSE_ANALYSIS.getChineseName(),
                ReportAnalysisPromptEnum.ASSET_QUALITY_ANALYSIS.getChineseName(),
                ReportAnalysisPromptEnum.PROFITABILITY_ANALYSIS.getChineseName(),
                ReportAnalysisPromptEnum.GROWTH_CAPABILITY_ANALYSIS.getChineseName(),
                ReportAnalysisPromptEnum.CASH_FLOW_ANALYSIS.getChineseName(),
                ReportAnalysisPromptEnum.HUMAN_EFFICIENCY_ANALYSIS.getChineseName(),
                ReportAnalysisPromptEnum.OPERATIONAL_CAPABILITY_ANALYSIS.getChineseName(),
                ReportAnalysisPromptEnum.THREE_STATEMENTS_MAIN_ITEMS_ANALYSIS.getChineseName(),
                ReportAnalysisPromptEnum.COMPETITION_ANALYSIS.getChineseName());

        // Each name found in sortArr is moved into sortedMap in array order and removed from the
        // source map. Afterwards the source holds only abilities that sortArr does not name.
        LinkedHashMap<String, String> sortedMap = new LinkedHashMap<>();
        for (String name : sortArr) {
            if (abilityChineseNameAndResult.containsKey(name)) {
                sortedMap.put(name, abilityChineseNameAndResult.get(name));
                abilityChineseNameAndResult.remove(name);
            }
        }
        // Those unnamed abilities are appended after the ordered ones, in HashMap iteration order.
        sortedMap.putAll(abilityChineseNameAndResult);

        // Drop order: unnamed abilities first, then the preset list. Core financial, main
        // business, industry, strategic, risk, solvency and future prediction results are in
        // neither group, so they are never removed here.
        List<String> removeList = new LinkedList<>(abilityChineseNameAndResult.keySet());
        removeList.addAll(presetRemoveList);
        // Each pass removes one candidate and recomputes the summed length of the remaining
        // values, not counting the joining newlines. The loop stops once the total is at or under
        // the limit, or when the candidates run out. Example: a total of 20000 with a limit of
        // 18000 and a 2500-character first candidate leaves 17500 after one pass. A candidate
        // absent from sortedMap uses up a pass without changing anything.
        while (!removeList.isEmpty() &&
                sortedMap.values().stream().mapToInt(String::length).sum() > totalOutputLimit) {
            logger.info("能力分析结果集超长，丢弃能力：{}", removeList.get(0));
            sortedMap.remove(removeList.get(0));
            removeList.remove(0);
        }

        /** 在AppCache中保存所有被处理过的能力结果（所有被拼接到输出的能力都会被保存） **/
        AppCacheUtil.put("DFA_ABILITY_INFO_" + ChatContext.getCurrent().getProcessId(), new ArrayList<String>(sortedMap.values()));
        // An empty map yields an empty string.
        return String.join("\n", sortedMap.values());
    }

    /**
     * 标识当前能力已完成
     */
    private void synPushAgentFinish(String abilityName, String processId, Boolean isSuccess) {
        // The process comes from the message cache for this process id. Without a process, nothing
        // is changed or pushed.
        ChatMessageCache messageCache = MessageCacheHolder.getCacheMessage(processId);
        kd.laver.dfa.common.chat.entity.process.Process process = messageCache.getMessage().getProcess();
        if (process == null) {
            return;
        }
        List<ProcessDetail> details = process.getDetails();
        // The detail is matched by type equal to the ability name, and only the first match is
        // used. With no match, the status is not updated and nothing is pushed.
        ProcessDetail processDetail = details.stream()
                .filter(d -> d.getType().equals(abilityName)).findFirst().orElse(null);
        if (processDetail != null) {
            String status = isSuccess ? StatusType.SUCCESS.getValue() : StatusType.ERROR.getValue();
            processDetail.setStatus(status);
            //把SUCCESS放到前面
            details.remove(processDetail);
            boolean inserted = false;
            for (int i = 0; i < details.size(); i++) {
                if (!details.get(i).getStatus().equals(StatusType.SUCCESS.getValue())) {
                    details.add(i, processDetail);
                    inserted = true;
                    break;
                }
            }
            // 其余均已完成时放到末尾
            if (!inserted) {
                details.add(processDetail);
            }
            // The whole process is pushed after every change. Callers hold the futures lock, so
            // one task's reorder and push cannot interleave with another's.
            MessageManager.pushProcess(process);
        }
    }

    /**
     * 获取llm选中的文件列表
     *
     * @param promptOutput 大模型输出内容
     * @return key:能力中文名, value: 选中的财报章节
     */
    private static Map<String, List<String>> getLlmSelectedFinancialReportDirs(String promptOutput) {
        // The JSON is extracted from the model text and read as a list of objects, each mapping
        // ability names to a section whose catalog lists the chosen chapters.
        String promptOutputJson = LlmContentExtractUtils.extractJson(promptOutput);
        List<Map<String, SelectSectionDTO.SectionDTO>> maps = JsonUtils.deserializeObject(promptOutputJson, new com.fasterxml.jackson.core.type.TypeReference<List<Map<String, SelectSectionDTO.SectionDTO>>>() {
        });
        // All entries are flattened into one map. A name that appears twice keeps its first
        // catalog, so [{"A":x},{"A":y}] maps A to the catalog of x.
        return maps.stream()
                .flatMap(m -> m.entrySet().stream())
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> e.getValue().getCatalog(),
                        (a, b) -> a  // 处理键冲突，保留第一个值
                ));
    }

    /**
     * 批量启动 Agent
     *
     * @param processId 进程 ID
     */
    private void batchStartAgent(String processId) {
        // Only details whose type has a non-blank agent message are set to LOADING with a single
        // loading data row; other details are left as they are.
        ChatMessageCache messageCache = MessageCacheHolder.getCacheMessage(processId);
        kd.laver.dfa.common.chat.entity.process.Process process = messageCache.getMessage().getProcess();
        if (process == null) {
            return;
        }
        for (ProcessDetail processDetail : process.getDetails()) {
            String message = ReportAnalysisPromptEnum.getAgentMessageFroChineseName(processDetail.getType());
            if (StringUtils.isNotBlank(message)) {
                processDetail.setStatus(StatusType.LOADING.getValue());
                ProcessData processData = new ProcessData("", "", message, StatusType.LOADING.getValue());
                processDetail.setList(Collections.singletonList(processData));
                // The process is pushed after each detail is updated, so the loading states appear
                // one at a time about 100 ms apart. An interruption during the pause aborts the
                // action.
                MessageManager.pushProcess(process);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }
}
