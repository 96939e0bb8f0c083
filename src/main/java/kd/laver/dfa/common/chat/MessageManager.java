package kd.laver.dfa.common.chat;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.cache.CacheFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.common.chat.entity.ChatContext;
import kd.laver.dfa.common.chat.entity.ChatResponse;
import kd.laver.dfa.common.chat.entity.process.Process;
import kd.laver.dfa.common.chat.enums.StatusType;
import kd.laver.dfa.common.chat.message.ChatMessage;
import kd.laver.dfa.common.chat.message.Message;
import kd.laver.dfa.common.chat.message.MessageType;
import kd.laver.dfa.common.chat.message.QueryScheme;
import kd.laver.dfa.common.chat.message.ReliefCard;
import kd.laver.dfa.common.chat.session.ChatSessionService;
import kd.laver.dfa.common.chat.session.impl.ChatSessionServiceImpl;
import kd.laver.dfa.common.chat.think.Think;
import kd.laver.dfa.common.chat.think.ThinkData;
import kd.laver.dfa.common.entity.json.JsonObject;
import kd.laver.dfa.common.utils.JsonUtils;

/**
 * Pushes the answer of the current chat turn (ChatContext.getCurrent()) to its client, one chat
 * frame per call (see SessionListener), and keeps the answer cached in MessageCacheHolder.
 * <p>
 * Every frame carries the current steps and header card of the turn. Messages are numbered in the
 * order they are recorded (messageIndex): a stream goes on in the latest open message of the same
 * type (a message is open until its own status is success or error), a card of a type still open
 * is replaced. The status argument is the status of the whole turn: on success or error the turn
 * ends, its answer is saved (ChatSessionService.chatComplete) and its heartbeat stops. Pushes never
 * throw, and without a bound socket they only update the cache.
 * </p>
 */
public final class MessageManager {

    private static final Log log = LogFactory.getLog(MessageManager.class);

    /**
     * 心跳标记的缓存前缀，见对话意图处理器
     */
    private static final String HEARTBEAT_KEY_PREFIX = "DFA_Heartbeat_";

    private static final String TYPE = "type";
    private static final String DATA = "data";
    private static final String STATUS = "status";
    private static final String TEXT = "text";

    private static final ChatSessionService chatSessionService = new ChatSessionServiceImpl();

    private MessageManager() {
        throw new IllegalStateException();
    }

    /**
     * Pushes an error text and ends the turn with status error.
     */
    public static void pushError(String msg) {
        try {
            ChatContext context = ChatContext.getCurrent();
            if (context == null) {
                log.error("对话上下文不存在，错误消息未推送:{}", msg);
                return;
            }
            JsonObject data = new JsonObject();
            data.put(TEXT, msg == null ? "" : msg);
            JsonObject message = new JsonObject();
            message.put(TYPE, MessageType.TEXT.getValue());
            message.put(DATA, data);
            message.put(STATUS, StatusType.ERROR.getValue());
            pushMessage(context, null, message, StatusType.ERROR);
        } catch (Exception e) {
            log.error("推送错误消息失败:{}, error:{}", msg, e.getMessage());
        }
    }

    /**
     * Pushes one chunk of a streamed message.
     */
    public static void pushStream(Message message, StatusType status) {
        try {
            ChatContext context = current();
            if (context == null || message == null) {
                return;
            }
            JsonObject chunk = toJson(message);
            String processId = context.getProcessId();
            ChatMessage answer;
            synchronized (MessageCacheHolder.lockFor(processId)) {
                int[] index = new int[1];
                String[] type = new String[1];
                answer = MessageCacheHolder.update(processId, cached -> {
                    index[0] = appendChunk(cached.getMessages(), chunk);
                    type[0] = index[0] < cached.getMessages().size() ? text(cached.getMessages().get(index[0]).get(TYPE)) : null;
                });
                if (chunk.get(TYPE) == null) {
                    chunk.put(TYPE, type[0] == null ? MessageType.TEXT.getValue() : type[0]);
                }
                ChatResponse response = response(context, answer, status);
                response.setMessage(chunk);
                response.setMessageIndex(index[0]);
                SessionListener.sendWebSocketChatAction(context, response);
            }
            afterPush(context, answer, status);
        } catch (Exception e) {
            log.error("推送流式消息失败:{}", e.getMessage());
        }
    }

    /**
     * Pushes a whole message or card. A message with neither type nor data only tells the client
     * that the turn is still running.
     */
    public static void push(Message message, StatusType status) {
        try {
            ChatContext context = current();
            if (context == null) {
                return;
            }
            if (message == null || (message.getType() == null && message.getData() == null)) {
                ChatResponse response = baseResponse(context, status);
                SessionListener.sendWebSocketChatAction(context, response);
                return;
            }
            pushMessage(context, null, toJson(message), status);
        } catch (Exception e) {
            log.error("推送消息失败:{}", e.getMessage());
        }
    }

    /**
     * Pushes a card message (type, data, status) with the query it shows; the query may be null.
     */
    public static void push(QueryScheme queryScheme, JsonObject message, StatusType status) {
        try {
            ChatContext context = current();
            if (context == null || message == null) {
                return;
            }
            pushMessage(context, queryScheme, message, status);
        } catch (Exception e) {
            log.error("推送卡片消息失败:{}", e.getMessage());
        }
    }

    /**
     * Pushes the header card of the answer.
     */
    public static void pushReliefCard(ReliefCard card) {
        pushCached("推送标题卡片失败", cached -> cached.setReliefCard(card), null);
    }

    /**
     * Pushes the steps of the turn; they replace the cached ones.
     */
    public static void pushProcess(Process process) {
        pushCached("推送过程消息失败", cached -> cached.setProcess(process), null);
    }

    /**
     * Pushes one chunk of the thinking card. The cached card collects the text until its status is
     * success.
     */
    public static void pushThink(Think think) {
        if (think != null) {
            pushCached("推送思考消息失败", cached -> cached.setThink(mergeThink(cached.getThink(), think)), think);
        }
    }

    /**
     * Applies the change to the cached answer and sends the turn's steps and header card (with the
     * thinking chunk, when given).
     */
    private static void pushCached(String failure, Consumer<ChatMessage> change, Think think) {
        try {
            ChatContext context = current();
            if (context == null) {
                return;
            }
            String processId = context.getProcessId();
            synchronized (MessageCacheHolder.lockFor(processId)) {
                ChatMessage answer = MessageCacheHolder.update(processId, change);
                ChatResponse response = response(context, answer, StatusType.LOADING);
                response.setThink(think);
                SessionListener.sendWebSocketChatAction(context, response);
            }
        } catch (Exception e) {
            log.error("{}:{}", failure, e.getMessage());
        }
    }

    private static ChatContext current() {
        ChatContext context = ChatContext.getCurrent();
        if (context == null) {
            log.warn("对话上下文不存在，消息未推送");
        }
        return context;
    }

    /**
     * Records a whole message and sends it.
     */
    private static void pushMessage(ChatContext context, QueryScheme queryScheme, JsonObject message, StatusType status) {
        String processId = context.getProcessId();
        JsonObject entry = new JsonObject();
        entry.putAll(message);
        if (queryScheme != null) {
            entry.put("queryScheme", queryScheme);
        }
        ChatMessage answer;
        synchronized (MessageCacheHolder.lockFor(processId)) {
            int[] index = new int[1];
            answer = MessageCacheHolder.update(processId, cached -> index[0] = putMessage(cached.getMessages(), entry));
            ChatResponse response = response(context, answer, status);
            response.setMessage(message);
            response.setMessageIndex(index[0]);
            response.setQueryScheme(queryScheme);
            SessionListener.sendWebSocketChatAction(context, response);
        }
        afterPush(context, answer, status);
    }

    /**
     * Replaces the latest open card of the same type, otherwise appends. Text messages are always
     * appended.
     */
    private static int putMessage(List<JsonObject> messages, JsonObject entry) {
        String type = text(entry.get(TYPE));
        if (type != null && !MessageType.TEXT.getValue().equalsIgnoreCase(type)) {
            int open = latestOpen(messages, type);
            if (open >= 0) {
                messages.set(open, entry);
                return open;
            }
        }
        messages.add(entry);
        return messages.size() - 1;
    }

    /**
     * Adds a chunk to the latest open message of its type (a chunk without type goes on in the
     * latest open text). A new message is started otherwise (a text one for a chunk without type),
     * except for an empty chunk without type, which is not recorded. Returns the message index.
     */
    private static int appendChunk(List<JsonObject> messages, JsonObject chunk) {
        String type = text(chunk.get(TYPE));
        int open = latestOpen(messages, type);
        if (open >= 0) {
            merge(messages.get(open), chunk);
            return open;
        }
        Map<String, Object> data = dataMap(chunk);
        if (type == null && isEmpty(data == null ? null : text(data.get(TEXT)))) {
            return messages.size();
        }
        JsonObject entry = new JsonObject();
        entry.putAll(chunk);
        if (type == null) {
            entry.put(TYPE, MessageType.TEXT.getValue());
        }
        messages.add(entry);
        return messages.size() - 1;
    }

    private static int latestOpen(List<JsonObject> messages, String type) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            JsonObject message = messages.get(i);
            if (!isOpen(message)) {
                continue;
            }
            boolean match = type == null ? isText(dataMap(message)) : type.equalsIgnoreCase(text(message.get(TYPE)));
            if (match) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Appends the chunk text to a text message; other data replaces the message data.
     */
    private static void merge(JsonObject entry, JsonObject chunk) {
        Map<String, Object> entryData = dataMap(entry);
        Map<String, Object> chunkData = dataMap(chunk);
        if (isText(entryData) && isText(chunkData)) {
            String before = text(entryData.get(TEXT));
            String more = text(chunkData.get(TEXT));
            entryData.put(TEXT, (before == null ? "" : before) + (more == null ? "" : more));
        } else if (chunk.get(DATA) != null) {
            entry.put(DATA, chunk.get(DATA));
        }
        if (chunk.get(STATUS) != null) {
            entry.put(STATUS, chunk.get(STATUS));
        }
        if (entry.get(TYPE) == null && chunk.get(TYPE) != null) {
            entry.put(TYPE, chunk.get(TYPE));
        }
    }

    private static Think mergeThink(Think cached, Think chunk) {
        Think think = new Think();
        ThinkData data = new ThinkData();
        think.setData(data);
        think.setStatus(chunk.getStatus());
        ThinkData chunkData = chunk.getData();
        String more = chunkData == null || chunkData.getText() == null ? "" : chunkData.getText();
        boolean goOn = cached != null && !StatusType.SUCCESS.getValue().equalsIgnoreCase(cached.getStatus());
        String before = goOn && cached.getData() != null && cached.getData().getText() != null ? cached.getData().getText() : "";
        data.setText(before + more);
        data.setTitle(chunkData == null ? null : chunkData.getTitle());
        return think;
    }

    /**
     * Ends the turn on success or error: stops the heartbeat and saves the answer.
     */
    private static void afterPush(ChatContext context, ChatMessage answer, StatusType status) {
        if (status != StatusType.SUCCESS && status != StatusType.ERROR) {
            return;
        }
        String processId = context.getProcessId();
        try {
            if (processId != null) {
                CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache().remove(HEARTBEAT_KEY_PREFIX + processId);
            }
            chatSessionService.chatComplete(context.getSessionIdL(), processId, answer);
        } catch (Exception e) {
            log.error("保存对话结果失败, processId:{}, error:{}", processId, e.getMessage());
        }
    }

    private static ChatResponse baseResponse(ChatContext context, StatusType status) {
        ChatResponse response = new ChatResponse();
        response.setMessageId(context.getMessageId());
        response.setSessionId(context.getSessionId());
        response.setProcessId(context.getProcessId());
        response.setTimestamp(System.currentTimeMillis());
        response.setStatus((status == null ? StatusType.LOADING : status).getValue());
        return response;
    }

    private static ChatResponse response(ChatContext context, ChatMessage answer, StatusType status) {
        ChatResponse response = baseResponse(context, status);
        response.setProcess(answer.getProcess());
        response.setEstimate(answer.getReliefCard());
        return response;
    }

    private static JsonObject toJson(Message message) {
        return JsonUtils.deserializeObject(JsonUtils.serializeObject(message), JsonObject.class);
    }

    private static boolean isOpen(JsonObject message) {
        String status = text(message.get(STATUS));
        return !StatusType.SUCCESS.getValue().equalsIgnoreCase(status) && !StatusType.ERROR.getValue().equalsIgnoreCase(status);
    }

    private static boolean isText(Map<String, Object> data) {
        return data != null && data.containsKey(TEXT);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> dataMap(JsonObject message) {
        Object data = message.get(DATA);
        return data instanceof Map ? (Map<String, Object>) data : null;
    }

    private static String text(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
