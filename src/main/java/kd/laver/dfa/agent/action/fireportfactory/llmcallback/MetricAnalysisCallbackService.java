/*
 * Feeds each model callback of a metric follow-up into the metric analysis stream handler, after
 * the request's chat context is bound. An error code other than "0" is pushed as an error, and
 * chunks with reasoning but no answer are skipped. The remaining text goes to a new handler with
 * an end flag, and exceptions are logged only.
 */
package kd.laver.dfa.agent.action.fireportfactory.llmcallback;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.agent.action.fireportfactory.llmcallback.dto.Data;
import kd.laver.dfa.agent.action.fireportfactory.llmcallback.dto.Response;
import kd.laver.dfa.agent.action.fireportfactory.streamhandler.ContentStreamHandler;
import kd.laver.dfa.agent.action.fireportfactory.streamhandler.metric.MetricAnalysisStreamHandler;
import kd.laver.dfa.common.annotation.MService;
import kd.laver.dfa.common.chat.MessageManager;
import kd.laver.dfa.common.chat.entity.ChatContext;
import kd.laver.dfa.common.utils.JsonUtils;
import kd.laver.dfa.common.utils.StringUtils;

import org.apache.commons.lang3.exception.ExceptionUtils;

@MService
public class MetricAnalysisCallbackService {

    private static final Log logger = LogFactory.getLog(MetricAnalysisCallbackService.class);

    public void onCallback(Object callbackMessage) {
        try {
            ChatContext context = ChatContext.get(RequestContext.get().getRequestId());
            ChatContext.put(context, RequestContext.get().getRequestId());

            // The round trip through JsonUtils maps the callback object onto Response by its field
            // names.
            Response response = JsonUtils.deserializeObject(JsonUtils.serializeObject(callbackMessage), Response.class);
            if (!response.getErrCode().equals("0")) {
                MessageManager.pushError(String.format("llm system error. code: %s, msg:%s", response.getErrCode(), response.getErrMsg()));
                return;
            }

            logger.info("追问--大模型最终返回流式输出：{}", JsonUtils.serializeObject(response));
            Data responseData = response.getData();
            // A chunk with both reasoning and answer text is kept; only reasoning with blank
            // answer text is dropped.
            if (StringUtils.isNotBlank(responseData.getLlmThink()) && StringUtils.isBlank(responseData.getLlmValue())) {
                return;
            }
            ContentStreamHandler streamHandler = new MetricAnalysisStreamHandler();
            // 非流式且无内容、也未标记结束时，同样视为结束
            boolean blankNonStreamEnd = !responseData.isStream() && StringUtils.isBlank(responseData.getLlmValue()) && !responseData.isEnd();
            streamHandler.onMessage(responseData.getLlmValue(), context, responseData.isEnd() || blankNonStreamEnd);
        } catch (Exception e) {
            logger.error("FRFAiReportRewriteCallbackService_onMessageCallbackError:{}", ExceptionUtils.getStackTrace(e));
        }
    }

}
