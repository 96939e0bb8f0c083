/*
 * Handles the report-generation command. It opens a model session, creates the chat context and
 * records the payload as a process message. It then loads the report named in the command content,
 * stores the chat session id on it and marks it as generating. Generation is dispatched for that
 * report only after the status update.
 */
package kd.laver.dfa.agent.chat.intention.handler.impl;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.agent.action.fireportfactory.dispatch.FrfReportGenerateDispatcher;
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
import kd.laver.dfa.erp.business.fireportfactory.FrfReportService;
import kd.laver.dfa.erp.business.fireportfactory.impl.FrfReportServiceImpl;
import kd.laver.dfa.erp.common.enums.ReportStatus;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class FRFReportGenerateIntentionHandler extends AbstractChatIntentionHandler {

    private static final Log logger = LogFactory.getLog(FRFReportGenerateIntentionHandler.class);

    /**
     * Both services are static instances shared by every call to this handler.
     */
    private static final FrfReportService reportService = new FrfReportServiceImpl();

    private static final ChatSessionService sessionService= new ChatSessionServiceImpl();

    @Override
    protected Map<String, String> loadInvokeAgentParams(ChatRequest chatRequest, IntentionData intentionData) {
        return Collections.emptyMap();
    }

    @Override
    public void doHandle(ChatRequest chatRequest, IntentionData intentionData) {
        try{
            logger.info("FRFReportGenerateIntentionHandler_start:{}",  JSON.toJSONString(chatRequest.getCommand().getContent()));
            String cosmicSessionId = CosmicGaiServiceHelper.buildSession();


            ChatContext.create(RequestContext.get().getRequestId(), UserCtx.get().getUserId(), cosmicSessionId, chatRequest);
            sessionService.chatProcess(Long.parseLong(chatRequest.getSessionId()), chatRequest.getProcessId(), new MessageData(chatRequest.getPayload()));

            FRFChatRequestCmdContent ext = JSON.parseObject(chatRequest.getCommand().getContent(), FRFChatRequestCmdContent.class);

            // If getReport returns null, the set call below throws, and that exception is logged
            // and rethrown wrapped in a RuntimeException like any other failure in this block.
            DynamicObject report = reportService.getReport(ext.getReportId());
            // The request's session id string is written to the chatsessionid field before the
            // status update, so the update receives the report with that field already set.
            report.set("chatsessionid", chatRequest.getSessionId());
            reportService.updateReportStatus(report, ReportStatus.GENERATING);

            // The report id is read again from the same parsed content, so the dispatcher gets the
            // id that getReport used.
            new FrfReportGenerateDispatcher().doDispatch(ext.getReportId());

        }catch (Exception e){
            logger.error("FRFReportGenerateIntentionHandler_error:{}", ExceptionUtils.getStackTrace(e));
            throw new RuntimeException(e);
        }
    }



}
