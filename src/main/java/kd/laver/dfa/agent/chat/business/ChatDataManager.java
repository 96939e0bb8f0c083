/*
 * Parks extra data produced during a chat in the app cache so that a later reader can pick it up
 * once. The data is a card payload and a report string, keyed by the current ChatContext's process
 * id. Writers and readers must run with a current context carrying the same process id; without
 * one, writes are dropped and reads come back empty. Each write overwrites the previous entry for
 * that process, and each load removes the entry after reading it.
 */
package kd.laver.dfa.agent.chat.business;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashMap;
import java.util.Map;

import kd.laver.dfa.common.cache.AppCacheUtil;
import kd.laver.dfa.common.chat.entity.ChatContext;
import kd.laver.dfa.common.chat.message.Message;
import kd.laver.dfa.common.chat.message.QueryScheme;
import kd.laver.dfa.common.utils.JsonUtils;
import kd.laver.dfa.common.utils.StringUtils;

/**
 * 用于对话过程中额外的器数据暂存，分发到前端，
 */
public final class ChatDataManager {

    /**
     * The process id fills %s, so process id p1 gives dfa_card_data_p1, and likewise
     * dfa_report_data_p1 for the report key.
     */
    private static final String DFA_CARD_DATA_PREFIX = "dfa_card_data_%s";

    private static final String DFA_REPORT_MESSAGE_PREFIX = "dfa_report_data_%s";

    private ChatDataManager(){
        throw new IllegalStateException();
    }

    private static String getCacheFullKey(String processId){
        return String.format(DFA_CARD_DATA_PREFIX,processId);
    }

    private static String getReportMessageFullKey(String processId){
        return String.format(DFA_REPORT_MESSAGE_PREFIX,processId);
    }

    public static void addCardMessage(QueryScheme queryScheme) {
        addCardMessage(queryScheme, null);
    }

    /**
     * Stores a JSON map under the keys queryScheme and message, whose values are themselves JSON
     * strings. A null argument leaves its key out; when both are null nothing is written and any
     * earlier entry stays.
     */
    public static void addCardMessage(QueryScheme queryScheme, Message message) {
        ChatContext chatContext = ChatContext.getCurrent();
        if (chatContext == null || chatContext.getProcessId() == null) {
            return;
        }
        Map<String,String> map = new HashMap<>();
        if (queryScheme != null) {
            map.put("queryScheme",JsonUtils.serializeObject(queryScheme));
        }
        if (message != null) {
            map.put("message",JsonUtils.serializeObject(message));
        }
        if (map.isEmpty()) {
            return;
        }
        String  key = getCacheFullKey(chatContext.getProcessId());
        String value = JsonUtils.serializeObject(map);
        AppCacheUtil.put(key,value);
    }

    public static void addReportMessage(String reportStr){
        if (StringUtils.isBlank(reportStr)) {
            return;
        }
        ChatContext chatContext = ChatContext.getCurrent();
        if (chatContext == null || chatContext.getProcessId() == null) {
            return;
        }
        String key = getReportMessageFullKey(chatContext.getProcessId());
        AppCacheUtil.put(key,reportStr);
    }

    public static  Map<String, String> loadCardMessage() {
        ChatContext chatContext = ChatContext.getCurrent();
        if (chatContext == null || chatContext.getProcessId() == null) {
            return new HashMap<>();
        }
        String key = getCacheFullKey(chatContext.getProcessId());
        String mapJson = AppCacheUtil.get(key);
        if (StringUtils.isBlank(mapJson)) {
            return new HashMap<>();
        }
        // Removed before returning, so a second load for the same process gets an empty map.
        AppCacheUtil.remove(key);//用完清除
        return JsonUtils.deserializeObject(mapJson,new TypeReference<Map<String, String>>(){});
    }

    public static String loadReportMessage(){
        ChatContext chatContext = ChatContext.getCurrent();
        if (chatContext == null || chatContext.getProcessId() == null) {
            // Null means there is no current process; an absent or blank entry returns "" instead.
            return null;
        }
        String key = getReportMessageFullKey(chatContext.getProcessId());
        String value = AppCacheUtil.get(key);
        if (StringUtils.isBlank(value)) {
            return "";
        }
        AppCacheUtil.remove(key);
        return value;
    }
}
