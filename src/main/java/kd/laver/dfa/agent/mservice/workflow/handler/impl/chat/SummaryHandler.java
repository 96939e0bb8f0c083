/*
 * Streams the summary part of an LLM response to the chat, then pushes the cached brief report
 * with loading status. Push extracts the summary content and QuartPush the result content, both
 * through LlmContentExtractUtils. A blank extract pushes nothing, not even the report. Before
 * streaming, text before a matched heading marker is dropped, and the rest is given a bare "# "
 * heading.
 */
package kd.laver.dfa.agent.mservice.workflow.handler.impl.chat;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.agent.chat.cache.MockStreamMsgService;
import kd.laver.dfa.agent.chat.entity.BriefReport;
import kd.laver.dfa.agent.mservice.workflow.utils.CallBackUtils;
import kd.laver.dfa.common.chat.MessageManager;
import kd.laver.dfa.common.chat.entity.ChatContext;
import kd.laver.dfa.common.chat.enums.StatusType;
import kd.laver.dfa.common.chat.enums.SummaryHandleType;
import kd.laver.dfa.common.chat.message.Message;
import kd.laver.dfa.common.utils.LlmContentExtractUtils;
import kd.laver.dfa.common.utils.StringUtils;

public class SummaryHandler {

    private static final Log log = LogFactory.getLog(SummaryHandler.class);
    /**
     * One stream service per handler instance, shared by both branches.
     */
    private final MockStreamMsgService mockStreamMsgService = new MockStreamMsgService();


    public void handle(ChatContext context, SummaryHandleType summaryHandleType, String llmResponse) {
        if (summaryHandleType == SummaryHandleType.Push) {
            String summaryContent = LlmContentExtractUtils.extractSummaryContent(llmResponse);
            if (StringUtils.isNotBlank(summaryContent)) {
                // -----处理llm可能多包含一个不需要的点，把多的点截掉-----
                if(summaryContent.contains("# 三、") ){
                    // split has no limit here, so split[1] is only the text between the first and
                    // second marker. For example, "# 一、A # 三、B" becomes "# B", which drops
                    // everything written before the third point.
                    String[] split = summaryContent.split("# 三、");
                    summaryContent = "# " + split[1];
                } else if(summaryContent.contains("# Ⅲ、") ){
                    String[] split = summaryContent.split("# Ⅲ、");
                    summaryContent = "# " + split[1];
                }
                mockStreamMsgService.mockPushStreamMessage(summaryContent);
                // 生成汇报
                pushReportGenerating(context);
            }
        } else if (summaryHandleType == SummaryHandleType.QuartPush) {
            String summaryContent = LlmContentExtractUtils.extractResultContent(llmResponse);
            if (StringUtils.isNotBlank(summaryContent)) {
                // -----处理llm可能多包含一个不需要的点，把多的点截掉-----
                if(summaryContent.contains("# 七、") ){
                    // The same trimming keyed on the seventh heading: text before "# 七、" or "# Ⅶ、"
                    // is dropped.
                    String[] split = summaryContent.split("# 七、");
                    summaryContent = "# " + split[1];
                } else if(summaryContent.contains("# Ⅶ、") ){
                    String[] split = summaryContent.split("# Ⅶ、");
                    summaryContent = "# " + split[1];
                }
                mockStreamMsgService.mockPushStreamMessage(summaryContent);
                log.info("ChatCallbackHandler SummaryHandler mockPushStreamMessage summaryContent:{}", summaryContent);
                // 生成汇报
                pushReportGenerating(context);
            }
        }
    }

    /**
     * Pushes the cached BriefReport as a loading brief_report message. With no cached report it
     * logs an error and returns, after the summary has already been streamed.
     */
    private void pushReportGenerating(ChatContext context) {
        BriefReport briefReport = CallBackUtils.getBriefReport(context.getProcessId());
        if (briefReport == null) {
            log.error("briefReport is null");
            return;
        }
        Message message = new Message();
        message.setData(briefReport);
        message.setType("brief_report");
        message.setStatus(StatusType.LOADING.getValue());
        MessageManager.push(message, StatusType.LOADING);
    }
}
