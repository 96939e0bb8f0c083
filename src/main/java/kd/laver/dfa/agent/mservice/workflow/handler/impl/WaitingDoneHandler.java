/*
 * Finishes the report workflow when the final wait ends. It reads the process's cached LLM output
 * and may re-ask the model if the output is short. It then appends cached data-service captions
 * and an analysis-basis note as numbered headings, and pushes the brief report. Every path first
 * marks any cached process steps as succeeded, and then ends with an empty SUCCESS stream message,
 * even when no brief report or response exists. getLlmResponse drives recallSummaryPrompt, and
 * both read per-process state through CallBackUtils, AppCacheUtil and ChatContext.getCurrent().
 */
package kd.laver.dfa.agent.mservice.workflow.handler.impl;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.agent.chat.entity.BriefReport;
import kd.laver.dfa.agent.mservice.workflow.handler.CallbackHandler;
import kd.laver.dfa.agent.mservice.workflow.model.ActionVO;
import kd.laver.dfa.agent.mservice.workflow.utils.CallBackUtils;
import kd.laver.dfa.business.utils.ArabicToChineseConverter;
import kd.laver.dfa.business.utils.ArabicToRomanConverter;
import kd.laver.dfa.business.utils.LlmOutputUtils;
import kd.laver.dfa.common.cache.AppCacheUtil;
import kd.laver.dfa.common.chat.MessageCacheHolder;
import kd.laver.dfa.common.chat.MessageManager;
import kd.laver.dfa.common.chat.entity.ChatContext;
import kd.laver.dfa.common.chat.enums.StatusType;
import kd.laver.dfa.common.chat.message.ChatMessageCache;
import kd.laver.dfa.common.chat.message.Message;
import kd.laver.dfa.common.chat.message.MessageData;
import kd.laver.dfa.common.chat.message.MessageStatus;
import kd.laver.dfa.common.llm.CosmicGaiServiceHelper;
import kd.laver.dfa.common.utils.CollectionUtils;
import kd.laver.dfa.common.utils.StringUtils;
import kd.laver.dfa.common.utils.SysConfigServiceHelper;

/**
 * getLlmResponse reads ChatContext.getCurrent() for the process id and language as well as the
 * passed context, so that current context must be set when handle runs.
 */
public class WaitingDoneHandler implements CallbackHandler {

    private static final Log log = LogFactory.getLog(WaitingDoneHandler.class);

    @Override
    public void handle(ChatContext context, ActionVO actionVO) {
        BriefReport briefReport = CallBackUtils.getBriefReport(context.getProcessId());
        if (briefReport != null) {
            String llmResponse = getLlmResponse(context);
            // The text is cleaned by removeThinkTag only after all merging and renumbering, so the
            // blank check below sees the cleaned text.
            llmResponse = LlmOutputUtils.removeThinkTag(llmResponse);
            // Steps are marked finished before the report is built, so the process view closes
            // even if building the report throws below.
            pushCurrentProcessFinish(context);
            // 汇报生成结束，消息成功
            if (StringUtils.isNoneBlank(llmResponse)) {
                // A failure while building or pushing the report is logged and sent as an error
                // message instead of escaping, so the closing stream message below is still
                // pushed.
                try {
                    log.info("WaitingDoneHandler llmResponse:{}", llmResponse);
                    Message message = CallBackUtils.generateBriefReport(briefReport, llmResponse);
                    MessageManager.push(message, StatusType.SUCCESS);
                } catch (Exception e) {
                    log.error(e);
                    MessageManager.pushError(e.getMessage());
                }
            }
        }else{
            pushCurrentProcessFinish(context);
        }
        // 最后一条消息也需要推送
        Message streamMessage = new Message();
        // This empty SUCCESS stream message is sent on every path, including when no brief report
        // exists or the response is blank.
        streamMessage.setData(new MessageData(""));
        streamMessage.setStatus(MessageStatus.SUCCESS.getValue());
        MessageManager.pushStream(streamMessage, StatusType.SUCCESS);
    }

    /**
     * Builds the final report text in order: read the cached response, retry while it is below the
     * length threshold, merge captions if it is still short, then insert the analysis-basis note
     * as section three. An empty cached response returns "" at once and skips every later step,
     * the note included.
     */
    private static String getLlmResponse(ChatContext context) {
        String llmResponse = CallBackUtils.getLLMResponse(context.getProcessId());
        if (StringUtils.isEmpty(llmResponse)){
            return "";
        }
        // 大模型最小输出量
        int threshold = Integer.parseInt(SysConfigServiceHelper.getConfigValue("llm_output_min_length_retry_threshold", "9000"));
        // 如果大模型输出内容小于一定阈值
        if (llmResponse.length() < threshold){
            // 如果有开关才重试
            int maxRetries = Integer.parseInt(SysConfigServiceHelper.getConfigValue("max_retries_for_insufficient_content", "0"));
            // Retries are opt-in: with the default of 0 the short response stays as it is. For
            // example, with threshold 9000 and a 5000-character response, a setting of 2 allows up
            // to two new model calls.
            if (maxRetries > 0){
                llmResponse = recallSummaryPrompt(context, llmResponse, threshold, maxRetries);
            }
        }
        // The length is checked again because a retry may have lifted the response past the
        // threshold, and in that case no captions are merged.
        if (llmResponse.length() < threshold){
            // Boolean.parseBoolean gives false for anything except a case-insensitive "true", so a
            // mistyped value turns merging off.
            boolean enableMerge = Boolean.parseBoolean(SysConfigServiceHelper.getConfigValue("enable_merge", "true"));
            if (enableMerge){
                // 截取</summary>之前的摘要结果
                String summary = llmResponse.split("</summary>")[0];
                // 从缓存中获得能力包中数据服务
                ArrayList<String> captions = (ArrayList<String>) AppCacheUtil.get("DFA_ABILITY_INFO_" + ChatContext.getCurrent().getProcessId(), ArrayList.class);
                // With cached captions, the result becomes the text before the first </summary>
                // (all of it if there is no tag) plus the captions, and whatever followed the tag
                // is dropped. Without captions the response is unchanged.
                if (CollectionUtils.isNotEmpty(captions)) {
                    // 拼接结果
                    StringBuilder sb = new StringBuilder(summary);
                    // The closing tag is added back because split dropped it from the summary
                    // part.
                    sb.append("</summary>");
                    // 数据服务从四开始排序
                    int captionIndex = 4;
                    // Captions are numbered upward from four, in list order. Only the first "# "
                    // in each caption is replaced, so "# Sales" and "# Cost" become "# 四、Sales"
                    // and "# 五、Cost" in Chinese, or "# Ⅳ. Sales" and "# Ⅴ. Cost" otherwise.
                    for (String cap : captions) {
                        String headingPrefix;
                        if (ChatContext.getCurrent().getLang().equals(Lang.zh_CN)) {
                            headingPrefix = "# " + ArabicToChineseConverter.convertToChinese(captionIndex) + "、";
                        } else {
                            headingPrefix = "# " + ArabicToRomanConverter.convertArabicToRomanUnicode(captionIndex) + ". ";
                        }
                        // A caption with no "# " is appended unchanged. replaceFirst reads "# " as
                        // a regex, which matches it literally.
                        String newCap = cap.replaceFirst("# ", headingPrefix);
                        sb.append(newCap).append("\n");
                        captionIndex++;
                    }
                    String newResponse = sb.toString();
                    log.info("拼接逻辑执行成功，新结果为：{}", newResponse);
                    llmResponse = newResponse;
                }
            }
        }
        // The note comes from the per-process cache, and a blank note leaves the response as it
        // is.
        String analysisBasisNote = CallBackUtils.getAnalysisBasisNote(context.getProcessId());
        // Only a response with a third heading is renumbered, since the note takes its place.
        if (StringUtils.isNotBlank(analysisBasisNote) && llmResponse.contains(ChatContext.getCurrent().getLang().equals(Lang.zh_CN) ? "# 三、" : "# Ⅲ.")) {
            // 从后往前将第四点及以后的标题序号后移一位，为数据说明腾出第三点
            for (int i = 20; i > 3; i--) {
                // Counting down from 20 to 4 moves each heading only once; going upward, 4→5 would
                // then be moved again as 5→6. Headings above 20 are not renumbered.
                String sourceIndex = null;
                String targetIndex = null;
                if (ChatContext.getCurrent().getLang().equals(Lang.zh_CN)) {
                    sourceIndex = "# " + ArabicToChineseConverter.convertToChinese(i) + "、";
                    targetIndex = "# " + ArabicToChineseConverter.convertToChinese(i+1) + "、";
                } else {
                    // The English pattern ends at "." with no space, so it matches both the "Ⅳ. "
                    // caption form and a bare "Ⅳ." heading.
                    sourceIndex = "# " + ArabicToRomanConverter.convertArabicToRomanUnicode(i) + ".";
                    targetIndex = "# " + ArabicToRomanConverter.convertArabicToRomanUnicode(i+1) + ".";
                }
                // String.replace changes every literal occurrence, not only the first.
                llmResponse = llmResponse.replace(sourceIndex, targetIndex);
            }
            // 插入数据说明
            if (ChatContext.getCurrent().getLang().equals(Lang.zh_CN)) {
                // The limit of 2 splits at the first third heading only. Writing "# 四、" before
                // split[1] turns the old third section into the fourth, placed right before the
                // old fourth, which the loop already moved to fifth.
                String[] split = llmResponse.split("# 三、", 2);
                if (split.length > 1){
                    // "# 三、Risks" becomes "# 三、数据说明", then the note, then "# 四、Risks".
                    llmResponse = split[0] + "# 三、数据说明\n" + analysisBasisNote + "\n# 四、" + split[1];
                }
            }else {
                String[] split = llmResponse.split("# Ⅲ.", 2);
                if (split.length > 1){
                    // The same insertion for other languages: the old "# Ⅲ." section follows the
                    // note as "# Ⅳ.".
                    llmResponse = split[0] + "# Ⅲ.Data Description\n" + analysisBasisNote + "\n# Ⅳ." + split[1];
                }
            }
        }
        return llmResponse;
    }

    /**
     * 如果大模型输出不足，则重试，直到输出达到阈值或重试次数用尽
     */
    private static String recallSummaryPrompt(ChatContext context, String llmResponse, int threshold, int maxRetries) {
        // 缓存中获得的大模型调用所需数据
        Map<String, Object> llmInvokeParam = CallBackUtils.getLLMInvokeParam(context.getProcessId());
        // The cached map must hold promptId as a Long and also userInput. Both keys are removed
        // from the returned map so that only the remaining entries go to the model call as extra
        // parameters.
        long promptId = (Long) llmInvokeParam.get("promptId");
        String userInput = String.valueOf(llmInvokeParam.get("userInput"));
        llmInvokeParam.remove("promptId");
        llmInvokeParam.remove("userInput");
        log.info("大模型输出内容不足，输出内容为:{}", llmResponse);
        String newResult = StringUtils.getEmpty();
        // Each attempt overwrites newResult, so the last attempt counts, not the longest. The loop
        // stops at the first result that reaches the threshold, or at the first exception, which
        // keeps the previous attempt's text (empty if the first call fails).
        for (int i = 1; i <= maxRetries; i++) {
            // 调用大模型接口
            try {
                newResult = LlmOutputUtils.removeThinkTag(CosmicGaiServiceHelper.syncCallLlm(userInput, promptId, llmInvokeParam));
            } catch (Exception e) {
                log.error(e);
                break;
            }
            if (newResult.length() >= threshold){
                log.info("大模型输出内容足够，重试输出量为{},第{}次重试成功。", newResult.length(), i);
                break;
            }
            log.info("大模型输出内容不足，重试输出量为{},第{}次重试失败", newResult.length(), i);
        }
        // 保留原结果的摘要部分，拼接重试结果的正文
        if (llmResponse.contains("</summary>") && newResult.contains("</summary>")) {
            String head = llmResponse.split("</summary>")[0];
            String body = newResult.split("</summary>", 2)[1];
            newResult = head + "</summary>" + body;
            log.info("重新拼接输出结果，新结果为 {}", newResult);
        }
        // 如果重试后的结果更长，那么更新结果
        if (llmResponse.length() < newResult.length()) {
            llmResponse = newResult;
        }
        return llmResponse;
    }

    /**
     * Sets every detail of the cached process to SUCCESS and pushes the process. A null context,
     * or a process without details, pushes nothing.
     */
    private static void pushCurrentProcessFinish(ChatContext context) {
        kd.laver.dfa.common.chat.entity.process.Process process = null;
        if (context != null) {
            ChatMessageCache cache = MessageCacheHolder.getCacheMessage(context.getProcessId());
            process = cache.getMessage().getProcess();
        }
        if (process != null && process.getDetails() != null) {
            process.getDetails().forEach(detail -> detail.setStatus(StatusType.SUCCESS.getValue()));
            MessageManager.pushProcess(process);
        }
    }
}
