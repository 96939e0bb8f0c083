/*
 * Builds finance report messages and keeps per-process and per-chat-session workflow state in the
 * application cache. Each value sits under a key built from a fixed prefix plus a process id or
 * chat session id, and each value has a matching store and read method. generateBriefReport turns
 * the final model output into a PDF link and wraps it in a Message. The prompt-callback methods
 * work as a group: registerPromptCallBackListener sets a counter to the number of sessions, each
 * finished callback calls decrementCacheCounter, and getPromptCallBackResult polls until that
 * counter reads "0" or time runs out, then gathers each session's appended result.
 */
package kd.laver.dfa.agent.mservice.workflow.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.agent.chat.entity.BriefReport;
import kd.laver.dfa.agent.chat.enums.ResultActionType;
import kd.laver.dfa.common.assertion.Assert;
import kd.laver.dfa.common.cache.AppCacheUtil;
import kd.laver.dfa.common.chat.entity.ChatContext;
import kd.laver.dfa.common.chat.enums.StatusType;
import kd.laver.dfa.common.chat.message.Message;
import kd.laver.dfa.common.files.enums.FileType;
import kd.laver.dfa.common.request.ResManagerCustom;
import kd.laver.dfa.common.utils.JsonUtils;
import kd.laver.dfa.common.utils.LlmContentExtractUtils;
import kd.laver.dfa.common.utils.StringUtils;
import kd.laver.dfa.persondfa.adapter.ITextDfaAdapter;

/**
 * CallBack utils
 */
public class CallBackUtils {
    private static final Log logger = LogFactory.getLog(CallBackUtils.class);

    private static final String LLM_RESPONSE_CACHE_KEY = "LLM_RESPONSE_CACHE_KEY_%s";
    private static final String WORKFLOW_STEP_INDEX_KEY = "WORKFLOW_STEP_INDEX_KEY_%s";
    private static final String RESULTACTIONTYPE_KEY = "RESULTACTIONTYPE_KEY_%s";
    private static final String BRIEFREPORT_KEY = "BRIEFREPORT_KEY_%s";
    private static final String PROMPT_CALLBACK_COUNTER_KEY = "PROMPT_CALLBACK_COUNTER_KEY_%s";
    private static final String PROMPT_CALLBACK_LISTEN_KEY = "PROMPT_CALLBACK_LISTEN_KEY_%s";
    private static final String PROMPT_CALLBACK_RESULT_KEY = "PROMPT_CALLBACK_RESULT_KEY_%s";

    private static final String LLM_INVOKE_PARAMS = "LLM_INVOKE_PARAMS_%s";
    private static final String ANALYSIS_BASIS_NOTE = "ANALYSIS_BASIS_NOTE_%s";


    /**
     * generate brief report
     *
     * @param briefReport    BriefReport
     * @param finalResultStr {@link String}
     * @return {@link Message}
     */
    public static Message generateBriefReport(BriefReport briefReport, String finalResultStr) {
        // A null report ends the call with a KDBizException before any text is extracted or any
        // file is made.
        if (briefReport == null) {
            throw new KDBizException(ResManagerCustom.loadKDString("财务报告配置不存在","CallBackUtils_1","laver-dfa-agent"));
        }

        // get summary content from finalResultStr
        String summaryContent = LlmContentExtractUtils.extractSummaryContent(finalResultStr);
        String msgContent = LlmContentExtractUtils.extractMsgContent(finalResultStr);
        // The summary and message parts are joined with a single space, so an output with summary
        // "A" and message "B" gives the PDF text "A B".
        String msg = summaryContent + " "+msgContent;

        logger.info("WaitingDoneHandler msg:{}", msg);
        // generate pdf file url
        String pdfUrl = ITextDfaAdapter.genFileUrl(msg, briefReport.getTitle(), FileType.PDF, briefReport.getFileCoverText());
        if (StringUtils.isBlank(pdfUrl)) {
            throw new KDBizException(ResManagerCustom.loadKDString("无法获取到报告URL，财务报告生成失败","CallBackUtils_2","laver-dfa-agent"));
        }

        // The passed-in report is changed in place and then becomes the message data, so the
        // caller's object now carries the new URL, type and summary.
        briefReport.setUrl(pdfUrl);
        briefReport.setType(FileType.PDF.getCode());
        briefReport.setReportSummary(ResManagerCustom.loadKDString("已生成一份完整的财务分析报告","CallBackUtils_0","laver-dfa-agent"));
        // The cover text is cleared after it has been used for the PDF, so it does not travel in
        // the returned message.
        briefReport.setFileCoverText(null);

        Message message = new Message();
        message.setData(briefReport);
        message.setType("brief_report");
        message.setStatus(StatusType.SUCCESS.getValue());

        return message;
    }

    /**
     * Appends msg to the text already cached for the process and stores the joined text, so chunks
     * "ab" then "c" leave "abc", which is also returned.
     */
    public static String cacheLLMResponse(String processId, String msg) {
        String cacheKey = String.format(LLM_RESPONSE_CACHE_KEY, processId);
        String messageCache = AppCacheUtil.get(cacheKey);
        if (messageCache == null) {
            messageCache = "" + msg;
        } else {
            messageCache += (msg);
        }
        AppCacheUtil.put(cacheKey, messageCache);
        return messageCache;
    }

    public static String getLLMResponse(String processId) {
        String cacheKey = String.format(LLM_RESPONSE_CACHE_KEY, processId);
        return AppCacheUtil.get(cacheKey);
    }

    /**
     * Returns 0 when nothing is stored yet; a stored value that is not a number makes
     * Integer.valueOf throw.
     */
    public static Integer loadWorkflowStepIndex(String processId) {
        String cacheKey = String.format(WORKFLOW_STEP_INDEX_KEY, processId);
        String step = AppCacheUtil.get(cacheKey);
        if (StringUtils.isNotBlank(step)) {
            return Integer.valueOf(step);
        }
        return 0;
    }

    /**
     * Steps must advance one at a time: with nothing stored the first save must be 1, and with 2
     * stored only 3 passes the assertion while 5 fails it.
     */
    public static void saveWorkflowStepIndex(String processId, Integer nextStep) {
        Integer stepIndex = loadWorkflowStepIndex(processId);
        Assert.equals(stepIndex, nextStep - 1, "stepIndex is not equals nextStep - 1");
        String cacheKey = String.format(WORKFLOW_STEP_INDEX_KEY, processId);
        AppCacheUtil.put(cacheKey, nextStep.toString());
    }

    public static void updateCurrentResultActionType(String processId, ResultActionType resultActionType) {
        String cacheKey = String.format(RESULTACTIONTYPE_KEY, processId);
        AppCacheUtil.put(cacheKey, resultActionType.name());
    }

    /**
     * Returns null when no action type was stored; a stored name that matches no ResultActionType
     * constant makes valueOf throw.
     */
    public static ResultActionType getCurrentResultActionType(String processId) {
        String cacheKey = String.format(RESULTACTIONTYPE_KEY, processId);
        String resultActionType = AppCacheUtil.get(cacheKey);
        if(StringUtils.isBlank(resultActionType)) {
            return null;
        }
        return ResultActionType.valueOf(resultActionType);
    }

    public static void cacheBriefReport(String processId, BriefReport report) {
        String cacheKey = String.format(BRIEFREPORT_KEY, processId);
        AppCacheUtil.put(cacheKey, JsonUtils.serializeObject(report));
    }

    /**
     * Returns null both when nothing is cached and when the cached JSON cannot be read back as a
     * BriefReport.
     */
    public static BriefReport getBriefReport(String processId) {
        String cacheKey = String.format(BRIEFREPORT_KEY, processId);
        String messageCache = AppCacheUtil.get(cacheKey);
        if(StringUtils.isBlank(messageCache)) {
            return null;
        }

        try {
            return JsonUtils.deserializeObject(messageCache, BriefReport.class);
        } catch (Exception e) {
            // unreadable cache content is treated as absent
        }
        return null;
    }

    /**
     * The counter is set before the listen entries and starts at the map size, so two sessions
     * give 2 and each decrementCacheCounter call lowers it toward 0.
     */
    public static void registerPromptCallBackListener(Map<String, String> chatSessionIds) {
        AppCacheUtil.put(getPromptCallbackCounterKey(), chatSessionIds.size());
        for (Map.Entry<String, String> entry : chatSessionIds.entrySet()){
            // The listen key is the prefix string joined straight to the session id, so reads must
            // build it the same way, as getAgentIdForChatSessionId does.
            AppCacheUtil.put(PROMPT_CALLBACK_LISTEN_KEY + entry.getKey(), entry.getValue());
        }
    }

    public static String getAgentIdForChatSessionId(String chatSessionId){
        return AppCacheUtil.get(PROMPT_CALLBACK_LISTEN_KEY + chatSessionId);
    }

    /**
     * Returns results even after a timeout, with sessions that have no result mapped to ""; the
     * timeout case is only logged.
     */
    public static Map<String, String> getPromptCallBackResult(Collection<String> chatSessionIds, long waitTimeoutMs) throws InterruptedException {
        long startMs = System.currentTimeMillis();
        long currentMs = startMs;
        // poll until every registered callback has finished or the timeout elapses
        while (currentMs - startMs < waitTimeoutMs
                && !"0".equals(AppCacheUtil.get(getPromptCallbackCounterKey()))) {
            // The counter is checked about once a second, so the wait can last up to roughly one
            // second past waitTimeoutMs.
            Thread.sleep(1000);
            currentMs = System.currentTimeMillis();
        }
        // Collectors.toMap throws IllegalStateException if chatSessionIds holds the same id twice.
        Map<String, String> result = chatSessionIds.stream().collect(Collectors.toMap(m -> m, m -> getPromptCallBackResult(m)));
        if("0".equals(AppCacheUtil.get(getPromptCallbackCounterKey()))){
            return result;
        }
        logger.error("waitPromptCallBackFinish timeout");
        return result;
    }

    /**
     * A session with no stored result counts as "", so the first append stores just the new text.
     */
    public static String appendPromptCallBackResult(String chatSessionId, String result) {
        String promptCallBackResult = getPromptCallBackResult(chatSessionId);
        String newResult = promptCallBackResult + result;
        setPromptCallBackResult(newResult, chatSessionId);
        return newResult;
    }

    public static String getPromptCallBackResult(String chatSessionId) {
        String key = String.format(PROMPT_CALLBACK_RESULT_KEY, chatSessionId);
        String callBackResult = AppCacheUtil.get(key);
        if(StringUtils.isBlank(callBackResult)) {
            callBackResult = "";
        }
        return callBackResult;
    }

    public static void setPromptCallBackResult(String callBackResult, String chatSessionId) {
        String key = String.format(PROMPT_CALLBACK_RESULT_KEY, chatSessionId);
        AppCacheUtil.put(key, callBackResult);
    }

    /**
     * Lowers the shared counter that getPromptCallBackResult watches and returns its new value.
     */
    public static Long decrementCacheCounter() {
        DistributeSessionlessCache distributeSessionlessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(null, new DistributeCacheHAPolicy(true,true));
        return distributeSessionlessCache.decr(getPromptCallbackCounterKey());
    }

    /**
     * The counter key uses the current chat context's session id, so register, decrement and wait
     * only meet on one counter when run under the same current session.
     */
    private static String getPromptCallbackCounterKey(){
        return PROMPT_CALLBACK_COUNTER_KEY + ChatContext.getCurrent().getSessionId();
    }

    public static void cacheLLMInvokeParam(String processId, Map<String, Object> cache) {
        String cacheKey = String.format(LLM_INVOKE_PARAMS, processId);
        AppCacheUtil.put(cacheKey, cache);
    }

    /**
     * When nothing is cached a new empty map is returned, and changes to it are not written back
     * to the cache.
     */
    public static Map<String, Object> getLLMInvokeParam(String processId) {
        String cacheKey = String.format(LLM_INVOKE_PARAMS, processId);
        Map<String, Object> result = AppCacheUtil.get(cacheKey, HashMap.class);
        if(result == null) {
            return new HashMap<>();
        }
        return result;
    }

    public static void cacheAnalysisBasisNote(String processId, String analysisBasisNote) {
        String cacheKey = String.format(ANALYSIS_BASIS_NOTE, processId);
        AppCacheUtil.put(cacheKey, analysisBasisNote);
    }

    public static String getAnalysisBasisNote(String processId) {
        String cacheKey = String.format(ANALYSIS_BASIS_NOTE, processId);
        // Returns "" when no note has been cached for the process.
        return AppCacheUtil.get(cacheKey, String.class,"");
    }
}
