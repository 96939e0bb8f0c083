package kd.laver.dfa.common.chat;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * Websocket and running-turn bindings of chat sessions, kept in the platform cache:
 * <ul>
 *   <li>"dfa_chat_session_ws_" + sessionId: the ws id of the browser socket of the session;</li>
 *   <li>"dfa_chat_process_ws_" + processId: the ws id the frames of a turn are sent to;</li>
 *   <li>"dfa_chat_running_" + processId: present while the turn runs.</li>
 * </ul>
 */
public final class SessionServiceHelper {

    private static final String SESSION_WS_PREFIX = "dfa_chat_session_ws_";

    private static final String PROCESS_WS_PREFIX = "dfa_chat_process_ws_";

    private static final String PROCESS_PREFIX = "dfa_chat_running_";

    /**
     * 对话轮次绑定的有效期（秒）
     */
    private static final int PROCESS_TIMEOUT_SECONDS = 24 * 3600;

    private SessionServiceHelper() {
        throw new IllegalStateException();
    }

    /**
     * Called by the host when a browser socket of a chat session connects. A blank ws id removes
     * the binding.
     */
    public static void bindSessionWs(String sessionId, String wsId) {
        if (isBlank(sessionId)) {
            return;
        }
        if (isBlank(wsId)) {
            cache().remove(SESSION_WS_PREFIX + sessionId);
        } else {
            cache().put(SESSION_WS_PREFIX + sessionId, wsId);
        }
    }

    /**
     * The ws id of the session's socket, or null.
     */
    public static String getWs(String sessionId) {
        return isBlank(sessionId) ? null : cache().get(SESSION_WS_PREFIX + sessionId);
    }

    /**
     * Binds the turn to a ws id. A blank ws id removes the binding, so the turn runs without a
     * client.
     */
    public static void bindWsId(String processId, String wsId) {
        if (isBlank(processId)) {
            return;
        }
        if (isBlank(wsId)) {
            removeChatWebSocket(processId);
        } else {
            cache().put(PROCESS_WS_PREFIX + processId, wsId, PROCESS_TIMEOUT_SECONDS);
        }
    }

    /**
     * The ws id bound to the turn; null when the client is gone or the turn runs in the
     * background.
     */
    public static String getChatWebSocket(String processId) {
        return isBlank(processId) ? null : cache().get(PROCESS_WS_PREFIX + processId);
    }

    public static void removeChatWebSocket(String processId) {
        if (!isBlank(processId)) {
            cache().remove(PROCESS_WS_PREFIX + processId);
        }
    }

    /**
     * Marks the turn as running.
     */
    public static void processChat(String processId) {
        if (!isBlank(processId)) {
            cache().put(PROCESS_PREFIX + processId, String.valueOf(System.currentTimeMillis()), PROCESS_TIMEOUT_SECONDS);
        }
    }

    public static void removeChatProcess(String processId) {
        if (!isBlank(processId)) {
            cache().remove(PROCESS_PREFIX + processId);
        }
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
    }
}
