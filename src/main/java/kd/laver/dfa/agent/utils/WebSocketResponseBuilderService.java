package kd.laver.dfa.agent.utils;

import kd.laver.dfa.common.chat.entity.ChatResponse;
import kd.laver.dfa.common.entity.json.JsonObject;

/**
 * Wraps a chat response in the result sent on the websocket.
 */
public final class WebSocketResponseBuilderService {

    private WebSocketResponseBuilderService() {
        throw new IllegalStateException();
    }

    /**
     * {"status": true, "errorCode": "200", "message": "success", "data": response}
     */
    public static JsonObject buildResponse(ChatResponse chatResponse) {
        JsonObject result = new JsonObject();
        result.put("status", true);
        result.put("errorCode", "200");
        result.put("message", "success");
        result.put("data", chatResponse);
        return result;
    }
}
