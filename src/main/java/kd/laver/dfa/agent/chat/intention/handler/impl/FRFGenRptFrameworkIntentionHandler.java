/*
 * Handles the report-framework command. After logging the payload, it opens a new model session,
 * creates the chat context bound to that session and runs the framework dispatcher. Unlike the
 * report handlers, it reads no command content and records no process message.
 */
package kd.laver.dfa.agent.chat.intention.handler.impl;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.agent.action.fireportfactory.dispatch.FRFRptFrameworkGenerateDispatcher;
import kd.laver.dfa.agent.chat.entity.intention.IntentionData;
import kd.laver.dfa.agent.chat.intention.handler.AbstractChatIntentionHandler;
import kd.laver.dfa.common.chat.entity.ChatContext;
import kd.laver.dfa.common.chat.entity.ChatRequest;
import kd.laver.dfa.common.llm.CosmicGaiServiceHelper;
import kd.laver.dfa.common.user.UserCtx;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Generates a report framework from the user's text. Dispatch gets no report id.
 */
public class FRFGenRptFrameworkIntentionHandler extends AbstractChatIntentionHandler {

    private static final Log logger = LogFactory.getLog(FRFGenRptFrameworkIntentionHandler.class);

    @Override
    public void doHandle(ChatRequest chatRequest, IntentionData intentionData) {
        try{
            // The payload is logged rather than the command content, so this handler never touches
            // the command object.
            logger.info("FRFGenRptFrameworkIntentionHandler_start:{}",  JSON.toJSONString(chatRequest.getPayload()));
            String cosmicSessionId = CosmicGaiServiceHelper.buildSession();


            ChatContext.create(RequestContext.get().getRequestId(), UserCtx.get().getUserId(), cosmicSessionId,
                chatRequest);
            new FRFRptFrameworkGenerateDispatcher().doDispatch();
        }catch (Exception e){
            // Any failure, including one from the dispatcher, is logged with its stack trace and
            // rethrown wrapped in a RuntimeException.
            logger.error("FRFGenRptFrameworkIntentionHandler_error:{}", ExceptionUtils.getStackTrace(e));
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns an immutable empty map; doHandle does not call this method.
     */
    @Override
    protected Map<String, String> loadInvokeAgentParams(ChatRequest chatRequest, IntentionData intentionData) {
        return Collections.emptyMap();
    }

}
