/*
 * Relays one streamed model callback to a web socket. The callback is mapped to a Response, and an
 * error code other than "0" becomes an error push. Otherwise, non-empty text or the end mark is
 * wrapped in an ai-summary envelope and sent to the socket id kept in the distributed cache under
 * the response's chat session id. The context for the current request id is bound first, and each
 * exception is logged without being rethrown.
 */
package kd.laver.dfa.agent.action.fireportfactory.llmcallback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.laver.dfa.agent.action.fireportfactory.llmcallback.dto.Data;
import kd.laver.dfa.agent.action.fireportfactory.llmcallback.dto.Response;
import kd.laver.dfa.common.annotation.MService;
import kd.laver.dfa.common.chat.MessageManager;
import kd.laver.dfa.common.chat.entity.ChatContext;
import kd.laver.dfa.common.chat.entity.ChatResponse;
import kd.laver.dfa.common.chat.enums.ChatWsMessageType;
import kd.laver.dfa.common.chat.enums.StatusType;
import kd.laver.dfa.common.entity.json.JsonObject;
import kd.laver.dfa.common.utils.JsonUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

@MService
public class AICallbackService {

    private static final Log logger = LogFactory.getLog(AICallbackService.class);

    public void onCallback(Object callbackMessage) {
        try {
            ChatContext context = ChatContext.get(RequestContext.get().getRequestId());
            ChatContext.put(context, RequestContext.get().getRequestId());

            // The round trip through a JSON string maps any callback object onto Response by its
            // field names.
            Response response = JSONObject.parseObject(JSON.toJSONString(callbackMessage), Response.class);
            logger.info("AICallbackService_responseData:{}", JSON.toJSONString(response.getData()));
            // Objects.equals makes a missing code count as an error, the same as any value other
            // than "0".
            if (!Objects.equals("0", response.getErrCode())) {
                MessageManager.pushError(String.format("llm system error. code: %s, msg:%s", response.getErrCode(), response.getErrMsg()));
                return;
            }
            Data responseData = response.getData();
            String sessionId = responseData.getChatSessionId();
            // This session map supplies both the socket id and the summary request id that the
            // code below reads.
            Map<String, String> sessionCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache().getAll(sessionId);
            // An empty chunk that is not the last is dropped. The last chunk is always sent, even
            // with empty text, so the client gets the SUCCESS status.
            if (!StringUtils.isEmpty(responseData.getLlmValue()) || responseData.isEnd()) {
                StatusType status = responseData.isEnd() ? StatusType.SUCCESS : StatusType.LOADING;

                JsonObject message = new JsonObject();
                JsonObject data = new JsonObject();
                data.put("text", responseData.getLlmValue());
                message.put("data", data);
                message.put("type", ChatWsMessageType.Text.getCode());
                message.put("status", status.getValue());

                ChatResponse chatResponse = new ChatResponse();
                chatResponse.setMessage(message);
                chatResponse.setStatus(status.getValue());
                chatResponse.setTimestamp(System.currentTimeMillis());
                // Links this chunk to the summary request stored for the session.
                chatResponse.setSummaryRequestId(sessionCache.get("summaryRequestId"));

                JsonObject result = new JsonObject();
                result.put("status", true);
                result.put("errorCode", "200");
                result.put("message", "success");
                result.put("data", chatResponse);
                // The payload is a list with one envelope, whose "a" names the ai-summary action
                // and whose "p" holds a single result wrapping the chat response.
                JsonObject envelope = new JsonObject();
                envelope.put("a", "ai-summary");
                envelope.put("p", Collections.singletonList(result));
                MsgSendFactory.getSender().send(sessionCache.get("wsId"), JsonUtils.serializeObject(Collections.singletonList(envelope)));

                logger.info("AICallbackService流式输出，wsId:{},message:{}",sessionCache.get("wsId"),SerializationUtils.toJsonString(JsonUtils.serializeObject(Collections.singletonList(envelope))));
            }
        } catch (Exception e) {
            logger.error("AICallbackService_onMessageCallbackError:{}", ExceptionUtils.getStackTrace(e));
        }
    }
}
