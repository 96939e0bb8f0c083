/*
 * Forwards each streamed chunk of metric analysis text to the client as a text message through
 * MessageManager.pushStream. Unlike the report handlers, it builds a typed Message rather than a
 * JsonObject, does not read the ChatContext and ignores the process. Only the finish flag shapes
 * the output, giving SUCCESS on the last chunk and LOADING otherwise.
 */
package kd.laver.dfa.agent.action.fireportfactory.streamhandler.metric;

import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.agent.action.fireportfactory.streamhandler.AbstractContentStreamHandler;
import kd.laver.dfa.common.chat.MessageManager;
import kd.laver.dfa.common.chat.entity.ChatContext;
import kd.laver.dfa.common.chat.entity.process.Process;
import kd.laver.dfa.common.chat.enums.ChatWsMessageType;
import kd.laver.dfa.common.chat.enums.StatusType;
import kd.laver.dfa.common.chat.message.Message;
import kd.laver.dfa.common.chat.message.MessageData;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class MetricAnalysisStreamHandler extends AbstractContentStreamHandler {
    private static final Log logger = LogFactory.getLog(MetricAnalysisStreamHandler.class);

    @Override
    protected void handleMessage(String content, final ChatContext context, final Process process, final boolean isFinish) {
        try {
            final Message message = new Message();
            final MessageData data = new MessageData();
            data.setText(Objects.isNull(content) ? "" : content);
            message.setData(data);
            message.setType(ChatWsMessageType.Text.getCode());
            message.setStatus(isFinish ? StatusType.SUCCESS.getValue() : StatusType.LOADING.getValue());

            // The status goes into the message and is also passed as the push argument; both come
            // from the same finish flag.
            MessageManager.pushStream(message, isFinish ? StatusType.SUCCESS : StatusType.LOADING);
        } catch (Exception e) {
            logger.error("ReportMarkdownStreamHandlerImpl_onMessage error: {}", ExceptionUtils.getStackTrace(e));
            MessageManager.pushError(e.getMessage());
        }
    }
}
