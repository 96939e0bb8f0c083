/*
 * Sends a text fragment from the workflow to the chat according to the handle type. NormalPush
 * streams it as a loading text message. PushToLastStep appends it to the last entry of the step
 * that is still loading in the cached process, then pushes the whole process again. Any other
 * handle type does nothing.
 */
package kd.laver.dfa.agent.mservice.workflow.handler.impl.chat;

import java.util.List;

import kd.laver.dfa.common.chat.MessageCacheHolder;
import kd.laver.dfa.common.chat.MessageManager;
import kd.laver.dfa.common.chat.entity.ChatContext;
import kd.laver.dfa.common.chat.entity.process.ProcessData;
import kd.laver.dfa.common.chat.entity.process.ProcessDetail;
import kd.laver.dfa.common.chat.enums.MessageHandleType;
import kd.laver.dfa.common.chat.enums.StatusType;
import kd.laver.dfa.common.chat.message.ChatMessageCache;
import kd.laver.dfa.common.chat.message.Message;
import kd.laver.dfa.common.chat.message.MessageData;
import kd.laver.dfa.common.chat.message.MessageType;

public class MessageHandler {

    public void handle(ChatContext context, MessageHandleType messageHandleType, String message) {
        switch (messageHandleType) {
            case NormalPush:
                Message streamMessage = new Message();
                streamMessage.setData(new MessageData(message));
                streamMessage.setType(MessageType.TEXT.getValue());
                streamMessage.setStatus(StatusType.LOADING.getValue());
                MessageManager.pushStream(streamMessage, StatusType.LOADING);
                break;
            case PushToLastStep:
                pushToLastStep(context, message);
                break;
        }
    }

    /**
     * Picks the first detail with LOADING status, so the text goes to the step in progress and
     * finished steps are skipped.
     */
    private static void pushToLastStep(ChatContext context, String message) {
        kd.laver.dfa.common.chat.entity.process.Process process = null;
        if (context != null) {
            ChatMessageCache cache = MessageCacheHolder.getCacheMessage(context.getProcessId());
            process = cache.getMessage().getProcess();
        }
        if (process != null && process.getDetails() != null) {
            ProcessDetail processDetail = process.getDetails().stream()
                    .filter(detail -> StatusType.LOADING.getValue().equals(detail.getStatus()))
                    .findFirst()
                    .orElse(null);
            List<ProcessData> list = processDetail.getList();
            ProcessData processData = list.get(list.size() - 1);
            // Text builds up over calls: a last entry holding "Query" plus the message " done"
            // becomes "Query done". A null text is replaced by the message alone.
            String msg = message;
            if(processData.getText() != null){
                msg = processData.getText() + message;
            }
            processData.setText(msg);
            MessageManager.pushProcess(process);
        }
    }
}
