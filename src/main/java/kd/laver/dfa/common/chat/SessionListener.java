package kd.laver.dfa.common.chat;

import java.util.Collections;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.laver.dfa.common.chat.entity.ChatContext;
import kd.laver.dfa.common.chat.entity.ChatResponse;
import kd.laver.dfa.common.entity.json.JsonObject;
import kd.laver.dfa.common.utils.JsonUtils;

/**
 * Sends frames to the browser socket bound to a chat turn (SessionServiceHelper.getChatWebSocket).
 * <p>
 * Every frame is a JSON list holding one object {"a": action, "p": [result]}, where result is
 * {"status": true, "errorCode": "200", "message": "success", "data": ChatResponse}.
 * Actions: "chatMessage" for the chat frames (everything MessageManager pushes, and the replay of
 * a recorded answer), "reportFramework" and "reportDocument" for the report-factory streams.
 * Nothing is sent when no socket is bound to the turn; a failed send is only logged.
 * </p>
 */
public final class SessionListener {

    private static final Log log = LogFactory.getLog(SessionListener.class);

    /**
     * 对话消息的 action
     */
    private static final String CHAT_ACTION = "chatMessage";

    private SessionListener() {
        throw new IllegalStateException();
    }

    /**
     * Sends the response as a chat frame.
     */
    public static void sendWebSocketChatAction(ChatContext context, ChatResponse response) {
        JsonObject result = new JsonObject();
        result.put("status", true);
        result.put("errorCode", "200");
        result.put("message", "success");
        result.put("data", response);
        sendWebSocketAction(context, CHAT_ACTION, result);
    }

    /**
     * Sends an already wrapped result under the given action.
     */
    public static void sendWebSocketAction(ChatContext context, String action, JsonObject payload) {
        if (context == null) {
            return;
        }
        String wsId = SessionServiceHelper.getChatWebSocket(context.getProcessId());
        if (wsId == null || wsId.isBlank()) {
            return;
        }
        try {
            JsonObject frame = new JsonObject();
            frame.put("a", action);
            frame.put("p", Collections.singletonList(payload));
            MsgSendFactory.getSender().send(wsId, JsonUtils.serializeObject(Collections.singletonList(frame)));
        } catch (Exception e) {
            log.error("websocket发送失败, processId:{}, action:{}, error:{}", context.getProcessId(), action, e.getMessage());
        }
    }
}
