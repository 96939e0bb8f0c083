package kd.laver.dfa.common.chat.entity;

import java.util.function.Consumer;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.common.chat.enums.ChatPhase;
import kd.laver.dfa.common.utils.JsonUtils;

/**
 * Context of one chat turn.
 * <p>
 * It is kept as JSON in the platform cache under the request id of the turn
 * ("dfa_chat_context_" + requestId), so that pool threads and callbacks running under the same
 * request id find it again, and it is also bound to the thread that created or put it (used when
 * the cache entry is gone). getCurrent looks it up by the request id of the current
 * RequestContext and returns a copy: changes are saved with updateCurrent or the update methods.
 * </p>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChatContext {

    private static final Log log = LogFactory.getLog(ChatContext.class);

    private static final String CACHE_KEY_PREFIX = "dfa_chat_context_";

    /**
     * 缓存有效期（秒）
     */
    private static final int CACHE_TIMEOUT_SECONDS = 12 * 3600;

    private static final ThreadLocal<Binding> CURRENT = new ThreadLocal<>();

    private static final Object LOCK = new Object();

    private String requestId;

    private long userId;

    /**
     * 大模型平台会话 id
     */
    private String gaiSessionId;

    private String processId;

    private String sessionId;

    /**
     * 本轮答案的消息 id
     */
    private String messageId;

    private Lang lang;

    private ChatRequest chatRequest;

    private CallBackHandleConfig callBackHandleConfig;

    /**
     * 预计完成时间（毫秒时间戳）
     */
    private Long estimatedCompletionTs;

    private ChatPhase chatPhase;

    /**
     * Creates the context of a turn, stores it under the request id (replacing any earlier one)
     * and binds it to the current thread.
     */
    public static ChatContext create(String requestId, long userId, String gaiSessionId, ChatRequest request) {
        ChatContext context = new ChatContext();
        context.setRequestId(requestId);
        context.setUserId(userId);
        context.setGaiSessionId(gaiSessionId);
        context.setChatRequest(request);
        if (request != null) {
            context.setProcessId(request.getProcessId());
            context.setSessionId(request.getSessionId());
            context.setLang(toLang(request.getLang()));
        }
        synchronized (LOCK) {
            store(requestId, context);
        }
        bind(requestId, context);
        return context;
    }

    /**
     * The context of the current request, or null when there is none.
     */
    public static ChatContext getCurrent() {
        return get(currentRequestId());
    }

    public static boolean hasCurrent() {
        return getCurrent() != null;
    }

    public static boolean notCurrent() {
        return !hasCurrent();
    }

    /**
     * Saves the given context as the current one.
     */
    public static void updateCurrent(ChatContext context) {
        if (context == null) {
            return;
        }
        String key = context.getRequestId() == null ? currentRequestId() : context.getRequestId();
        synchronized (LOCK) {
            store(key, context);
        }
        bind(key, context);
    }

    /**
     * The context stored under the request id, or null.
     */
    public static ChatContext get(String requestId) {
        if (requestId == null) {
            return null;
        }
        ChatContext context = load(requestId);
        Binding binding = CURRENT.get();
        if (context == null) {
            return binding != null && requestId.equals(binding.requestId) ? binding.context : null;
        }
        if (binding != null && requestId.equals(binding.requestId)) {
            CURRENT.set(new Binding(requestId, context));
        }
        return context;
    }

    /**
     * Binds the context to the current thread under the request id, and stores it there when
     * nothing is stored yet (a stored context is newer than a copy handed to a pool thread). A null
     * context only clears the thread binding.
     */
    public static void put(ChatContext context, String requestId) {
        if (context == null) {
            CURRENT.remove();
            return;
        }
        String key = requestId == null ? context.getRequestId() : requestId;
        if (key == null) {
            return;
        }
        synchronized (LOCK) {
            if (load(key) == null) {
                store(key, context);
            }
        }
        bind(key, context);
    }

    /**
     * Sets the estimated completion time and saves it into the stored context.
     */
    public void updateEstimatedCompletionTs(long estimatedCompletionTs) {
        this.estimatedCompletionTs = estimatedCompletionTs;
        modify(context -> context.setEstimatedCompletionTs(estimatedCompletionTs));
    }

    /**
     * Sets the answer phase and saves it into the stored context.
     */
    public void updateCurrentPhase(ChatPhase chatPhase) {
        this.chatPhase = chatPhase;
        modify(context -> context.setChatPhase(chatPhase));
    }

    /**
     * Applies one change to the stored context (or to this one when nothing is stored), so other
     * fields saved meanwhile by other threads are kept.
     */
    private void modify(Consumer<ChatContext> change) {
        String key = requestId == null ? currentRequestId() : requestId;
        ChatContext target;
        synchronized (LOCK) {
            ChatContext stored = load(key);
            target = stored == null ? this : stored;
            change.accept(target);
            store(key, target);
        }
        Binding binding = CURRENT.get();
        if (binding != null && key.equals(binding.requestId)) {
            CURRENT.set(new Binding(key, target));
        }
    }

    private static String currentRequestId() {
        return RequestContext.get().getRequestId();
    }

    private static void bind(String requestId, ChatContext context) {
        CURRENT.set(new Binding(requestId, context));
    }

    private static ChatContext load(String requestId) {
        try {
            String json = cache().get(CACHE_KEY_PREFIX + requestId);
            return json == null || json.isEmpty() ? null : JsonUtils.deserializeObject(json, ChatContext.class);
        } catch (Exception e) {
            log.error("读取对话上下文失败, requestId:{}, error:{}", requestId, e.getMessage());
            return null;
        }
    }

    private static void store(String requestId, ChatContext context) {
        cache().put(CACHE_KEY_PREFIX + requestId, JsonUtils.serializeObject(context), CACHE_TIMEOUT_SECONDS);
    }

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
    }

    /**
     * "zh_CN", "zh-CN" and the like; anything else gives zh_CN.
     */
    private static Lang toLang(String value) {
        if (value != null) {
            String name = value.trim().replace('-', '_');
            for (Lang lang : Lang.values()) {
                if (lang.name().equalsIgnoreCase(name)) {
                    return lang;
                }
            }
        }
        return Lang.zh_CN;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getGaiSessionId() {
        return gaiSessionId;
    }

    public void setGaiSessionId(String gaiSessionId) {
        this.gaiSessionId = gaiSessionId;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * The session id as a number; null when it is blank or not a number.
     */
    @JsonIgnore
    public Long getSessionIdL() {
        if (sessionId == null || sessionId.isBlank()) {
            return null;
        }
        try {
            return Long.parseLong(sessionId.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /**
     * The language of the turn, zh_CN when none was given.
     */
    public Lang getLang() {
        return lang == null ? Lang.zh_CN : lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    /**
     * The language the model must answer in.
     */
    @JsonIgnore
    public OutputLang getOutputLang() {
        return OutputLang.of(getLang());
    }

    public ChatRequest getChatRequest() {
        return chatRequest;
    }

    public void setChatRequest(ChatRequest chatRequest) {
        this.chatRequest = chatRequest;
    }

    public CallBackHandleConfig getCallBackHandleConfig() {
        return callBackHandleConfig;
    }

    public void setCallBackHandleConfig(CallBackHandleConfig callBackHandleConfig) {
        this.callBackHandleConfig = callBackHandleConfig;
    }

    public Long getEstimatedCompletionTs() {
        return estimatedCompletionTs;
    }

    public void setEstimatedCompletionTs(Long estimatedCompletionTs) {
        this.estimatedCompletionTs = estimatedCompletionTs;
    }

    public ChatPhase getChatPhase() {
        return chatPhase;
    }

    public void setChatPhase(ChatPhase chatPhase) {
        this.chatPhase = chatPhase;
    }

    /**
     * Output language of the model, named as the model expects it.
     */
    public enum OutputLang {
        zh_CN("简体中文"),
        zh_TW("繁體中文"),
        en_US("English");

        private final String languageName;

        OutputLang(String languageName) {
            this.languageName = languageName;
        }

        public String getLanguageName() {
            return languageName;
        }

        public static OutputLang of(Lang lang) {
            if (lang == Lang.zh_TW) {
                return zh_TW;
            }
            return lang == Lang.en_US ? en_US : zh_CN;
        }
    }

    /**
     * A context bound to a thread, with the request id it was bound under.
     */
    private static final class Binding {
        private final String requestId;
        private final ChatContext context;

        private Binding(String requestId, ChatContext context) {
            this.requestId = requestId;
            this.context = context;
        }
    }
}
