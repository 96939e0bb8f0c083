/*
 * Handles the append-analysis command. It opens a new model session, creates the chat context with
 * it, reads the report id from the command's JSON content and dispatches the append-data analysis
 * for that report. Any failure is logged with its stack trace and rethrown as a RuntimeException.
 */
package kd.laver.dfa.agent.chat.intention.handler.impl;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.agent.action.fireportfactory.dispatch.AppendDataAnalysisDispatcher;
import kd.laver.dfa.agent.chat.entity.intention.IntentionData;
import kd.laver.dfa.agent.chat.entity.sceneexts.FRFChatRequestCmdContent;
import kd.laver.dfa.agent.chat.intention.handler.AbstractChatIntentionHandler;
import kd.laver.dfa.common.chat.entity.ChatContext;
import kd.laver.dfa.common.chat.entity.ChatRequest;
import kd.laver.dfa.common.llm.CosmicGaiServiceHelper;
import kd.laver.dfa.common.user.UserCtx;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class FRFAppendAnalysisIntentionHandler extends AbstractChatIntentionHandler {

    private static final Log logger = LogFactory.getLog(FRFAppendAnalysisIntentionHandler.class);
    @Override
    public void doHandle(ChatRequest chatRequest, IntentionData intentionData) {
        try{
            logger.info("FRFAppendAnalysisIntentionHandler_start:{}",  JSON.toJSONString(chatRequest.getCommand().getContent()));
            String cosmicSessionId = CosmicGaiServiceHelper.buildSession();


            // The context is created before the command content is parsed, so it already exists
            // even if parsing or dispatch then fails.
            ChatContext.create(RequestContext.get().getRequestId(), UserCtx.get().getUserId(), cosmicSessionId, chatRequest);
            FRFChatRequestCmdContent ext = JSON.parseObject(chatRequest.getCommand().getContent(), FRFChatRequestCmdContent.class);
            // If the content carries no reportId, this is null and is handed to the dispatcher as
            // is.
            Long reportId = ext.getReportId();
            new AppendDataAnalysisDispatcher().doDispatch(reportId);
        }catch (Exception e){
            logger.error("FRFAppendAnalysisIntentionHandler_error:{}", ExceptionUtils.getStackTrace(e));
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
