package kd.laver.dfa.common.chat;

import java.util.function.Consumer;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.common.chat.entity.process.Process;
import kd.laver.dfa.common.chat.message.ChatMessage;
import kd.laver.dfa.common.chat.message.ChatMessageCache;
import kd.laver.dfa.common.utils.JsonUtils;

/**
 * The answer being built for each chat turn, kept as JSON in the platform cache under
 * "dfa_chat_message_" + processId. Every read returns a fresh copy: a changed process must be
 * written back (MessageManager.pushProcess does).
 */
public final class MessageCacheHolder {

    private static final Log log = LogFactory.getLog(MessageCacheHolder.class);

    private static final String CACHE_KEY_PREFIX = "dfa_chat_message_";

    /**
     * 缓存有效期（秒）
     */
    private static final int CACHE_TIMEOUT_SECONDS = 12 * 3600;

    private static final Object[] LOCKS = new Object[64];

    static {
        for (int i = 0; i < LOCKS.length; i++) {
            LOCKS[i] = new Object();
        }
    }

    private MessageCacheHolder() {
        throw new IllegalStateException();
    }

    /**
     * The cached answer of the turn; an empty one when nothing is cached. Never null.
     */
    public static ChatMessageCache getCacheMessage(String processId) {
        if (processId == null) {
            return new ChatMessageCache();
        }
        try {
            String json = cache().get(CACHE_KEY_PREFIX + processId);
            if (json != null && !json.isEmpty()) {
                ChatMessageCache messageCache = JsonUtils.deserializeObject(json, ChatMessageCache.class);
                if (messageCache != null) {
                    return messageCache;
                }
            }
        } catch (Exception e) {
            log.error("读取消息缓存失败, processId:{}, error:{}", processId, e.getMessage());
        }
        return new ChatMessageCache();
    }

    /**
     * Replaces the steps shown for the turn; null removes them.
     */
    public static void putProcess(String processId, Process process) {
        update(processId, message -> message.setProcess(process));
    }

    /**
     * Applies a change to the cached answer of the turn and returns the answer as stored. Changes
     * of one turn run one at a time.
     */
    static ChatMessage update(String processId, Consumer<ChatMessage> change) {
        if (processId == null) {
            ChatMessage message = new ChatMessage();
            change.accept(message);
            return message;
        }
        synchronized (lockFor(processId)) {
            ChatMessageCache messageCache = getCacheMessage(processId);
            change.accept(messageCache.getMessage());
            cache().put(CACHE_KEY_PREFIX + processId, JsonUtils.serializeObject(messageCache), CACHE_TIMEOUT_SECONDS);
            return messageCache.getMessage();
        }
    }

    /**
     * The lock that orders the changes and pushes of one turn.
     */
    static Object lockFor(String processId) {
        return LOCKS[Math.floorMod(processId == null ? 0 : processId.hashCode(), LOCKS.length)];
    }

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
    }
}
