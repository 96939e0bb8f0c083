/*
 * Handles the generate-report-HTML command. It opens a new model session, creates the chat context
 * with it and records the request payload as a process message in the chat session. It then parses
 * the report id from the command content and dispatches HTML generation for that report. Failures
 * are logged with their stack trace and rethrown wrapped in a RuntimeException.
 */
package kd.laver.dfa.agent.chat.intention.handler.impl;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.agent.action.fireportfactory.dispatch.ReportHtmlGenerateDispatcher;
import kd.laver.dfa.agent.chat.entity.intention.IntentionData;
import kd.laver.dfa.agent.chat.entity.sceneexts.FRFChatRequestCmdContent;
import kd.laver.dfa.agent.chat.intention.handler.AbstractChatIntentionHandler;
import kd.laver.dfa.common.chat.entity.ChatContext;
import kd.laver.dfa.common.chat.entity.ChatRequest;
import kd.laver.dfa.common.chat.message.MessageData;
import kd.laver.dfa.common.chat.session.ChatSessionService;
import kd.laver.dfa.common.chat.session.impl.ChatSessionServiceImpl;
import kd.laver.dfa.common.llm.CosmicGaiServiceHelper;
import kd.laver.dfa.common.user.UserCtx;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class FRFGenReportHtmlIntentionHandler extends AbstractChatIntentionHandler {

    private static final Log logger = LogFactory.getLog(FRFGenReportHtmlIntentionHandler.class);

    private static final ChatSessionService sessionService= new ChatSessionServiceImpl();

    @Override
    public void doHandle(ChatRequest chatRequest, IntentionData intentionData) {
        try {
            logger.info("FRFGenReportHtmlIntentionHandler_start:{}",  chatRequest.getCommand().getContent());

            String cosmicSessionId = CosmicGaiServiceHelper.buildSession();
            ChatContext.create(RequestContext.get().getRequestId(), UserCtx.get().getUserId(), cosmicSessionId, chatRequest);
            // This runs after the context exists and before parsing, so the process message is
            // already stored if the content or the dispatch later fails. A non-numeric session id
            // fails here instead.
            sessionService.chatProcess(Long.parseLong(chatRequest.getSessionId()), chatRequest.getProcessId(), new MessageData(chatRequest.getPayload()));

            FRFChatRequestCmdContent ext = JSON.parseObject(chatRequest.getCommand().getContent(), FRFChatRequestCmdContent.class);
            Long reportId = ext.getReportId();
            new ReportHtmlGenerateDispatcher().doDispatch(reportId);
        }catch (Exception e){
            logger.error("FRFGenReportHtmlIntentionHandler_error:{}", ExceptionUtils.getStackTrace(e));
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns an empty, mutable map; doHandle does not call this method.
     */
    @Override
    protected Map<String, String> loadInvokeAgentParams(ChatRequest chatRequest, IntentionData intentionData) {
        return new LinkedHashMap<>();
    }
}
