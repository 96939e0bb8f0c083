/*
 * Feeds each streamed model callback for a report framework into the markdown stream handler for
 * frameworks, after the request's chat context is bound. An error code other than "0" becomes an
 * error push, and chunks with reasoning text are dropped. The answer text goes to a new handler
 * instance with the end flag, and exceptions are logged only.
 */
package kd.laver.dfa.agent.action.fireportfactory.llmcallback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.agent.action.fireportfactory.llmcallback.dto.Data;
import kd.laver.dfa.agent.action.fireportfactory.llmcallback.dto.Response;
import kd.laver.dfa.agent.action.fireportfactory.streamhandler.ContentStreamHandler;
import kd.laver.dfa.agent.action.fireportfactory.streamhandler.framework.ReportFrameworkMarkdownStreamHandler;
import kd.laver.dfa.common.annotation.MService;
import kd.laver.dfa.common.chat.MessageManager;
import kd.laver.dfa.common.chat.entity.ChatContext;
import kd.laver.dfa.common.utils.StringUtils;

import org.apache.commons.lang3.exception.ExceptionUtils;

@MService
public class FRFReportFrameworkCallbackService {
    private static final Log logger = LogFactory.getLog(FRFReportFrameworkCallbackService.class);

    public void onCallback(Object callbackMessage) {
        try {
            ChatContext context = ChatContext.get(RequestContext.get().getRequestId());
            ChatContext.put(context, RequestContext.get().getRequestId());

            Response response = JSONObject.parseObject(JSON.toJSONString(callbackMessage), Response.class);
            if (!response.getErrCode().equals("0")) {
                MessageManager.pushError(String.format("llm system error. code: %s, msg:%s", response.getErrCode(), response.getErrMsg()));
                return;
            }
            Data responseData = response.getData();

            // Any reasoning text drops the whole callback, even when answer text comes with it.
            if (StringUtils.isNotEmpty(responseData.getLlmThink())) {
                // 忽略深度思考内容
                return;
            }
            // A new handler is made for each callback, so nothing held in the instance carries
            // over between chunks.
            ContentStreamHandler streamHandler = new ReportFrameworkMarkdownStreamHandler();
            streamHandler.onMessage(responseData.getLlmValue(), context, responseData.isEnd());

        } catch (Exception e) {
            logger.error("FRFAiReportRewriteCallbackService_onMessageCallbackError:{}", ExceptionUtils.getStackTrace(e));
        }
    }

}
