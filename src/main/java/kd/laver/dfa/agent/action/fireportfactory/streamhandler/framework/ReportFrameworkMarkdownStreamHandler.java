/*
 * Turns each streamed chunk of report outline text into a chat response and sends it to the client
 * over the websocket as a "reportFramework" action. Ids come from the passed ChatContext. The
 * finish flag sets both the inner message status and the response status: SUCCESS on the last
 * chunk and LOADING before it. Nothing is buffered, and each call sends only its own chunk.
 */
package kd.laver.dfa.agent.action.fireportfactory.streamhandler.framework;

import java.time.Clock;
import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.agent.utils.WebSocketResponseBuilderService;
import kd.laver.dfa.common.chat.MessageManager;
import kd.laver.dfa.common.chat.SessionListener;
import kd.laver.dfa.common.chat.entity.ChatContext;
import kd.laver.dfa.common.chat.entity.ChatResponse;
import kd.laver.dfa.common.chat.entity.process.Process;
import kd.laver.dfa.common.chat.enums.ChatWsMessageType;
import kd.laver.dfa.common.chat.enums.StatusType;
import kd.laver.dfa.common.entity.json.JsonObject;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 报告大纲生成
 *
 */
public class ReportFrameworkMarkdownStreamHandler extends AbstractFrameworkMarkdownStreamHandler {
    private static final Log logger = LogFactory.getLog(ReportFrameworkMarkdownStreamHandler.class);

    @Override
    protected void handleMessage(String content, final ChatContext context, final Process process, final boolean isFinish) {
        try {
            String sessionId = context.getSessionId();
            String processId = context.getProcessId();
            String messageId = context.getMessageId();

            ChatResponse chatResponse = new ChatResponse();
            JsonObject message = new JsonObject();
            final JsonObject data = new JsonObject();
            // A null chunk becomes empty text, so a finish call without text still carries the
            // SUCCESS status.
            data.put("text", Objects.isNull(content) ? "" : content);
            message.put("data", data);
            message.put("type", ChatWsMessageType.Text.getCode());
            message.put("status", isFinish ? StatusType.SUCCESS.getValue() : StatusType.LOADING.getValue());

            chatResponse.setMessage(message);

            chatResponse.setMessageId(messageId);
            chatResponse.setSessionId(sessionId);
            chatResponse.setProcessId(processId);
            chatResponse.setStatus(isFinish ? StatusType.SUCCESS.getValue() : StatusType.LOADING.getValue());
            // The timestamp is the current epoch time in milliseconds.
            chatResponse.setTimestamp(Clock.systemDefaultZone().millis());

            final JsonObject result = WebSocketResponseBuilderService.buildResponse(chatResponse);
            SessionListener.sendWebSocketAction(context, "reportFramework", result);
        } catch (Exception e) {
            logger.error("ReportMarkdownStreamHandlerImpl_onMessage error: {}", ExceptionUtils.getStackTrace(e));
            MessageManager.pushError(e.getMessage());
        }
    }
}
