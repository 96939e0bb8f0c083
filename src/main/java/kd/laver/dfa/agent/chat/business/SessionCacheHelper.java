/*
 * Keeps one ReportSessionCache per chat session as JSON in CacheUtil and reads it back. The key is
 * the constant prefix with the current session id appended directly. Both methods need
 * ChatContext.getCurrent() to be non-null.
 */
package kd.laver.dfa.agent.chat.business;

import com.fasterxml.jackson.core.type.TypeReference;

import kd.laver.dfa.agent.chat.entity.ReportSessionCache;
import kd.laver.dfa.common.cache.CacheUtil;
import kd.laver.dfa.common.chat.entity.ChatContext;
import kd.laver.dfa.common.utils.JsonUtils;
import kd.laver.dfa.common.utils.StringUtils;

public final class SessionCacheHelper {

    private SessionCacheHelper(){
        throw new IllegalStateException("");
    }

    /**
     * 缓存
     */
    private static final String REPORT_SESSION_CACHE_KEY = "dfa_report_session_cache";

    public static void setReportSessionCache(ReportSessionCache reportSessionCache){
        String sessionId = ChatContext.getCurrent().getSessionId();
        // 3600 is passed to CacheUtil as the entry's timeout; each call replaces the whole stored
        // object.
        CacheUtil.put(REPORT_SESSION_CACHE_KEY+sessionId, JsonUtils.serializeObject(reportSessionCache), 3600);
    }

    public static ReportSessionCache getReportSessionCache(){
        String sessionId = ChatContext.getCurrent().getSessionId();
        String cacheJson = CacheUtil.get(REPORT_SESSION_CACHE_KEY+sessionId);
        // Null when nothing was stored for this session or the entry is gone.
        if(StringUtils.isBlank(cacheJson)){
            return null;
        }
        return JsonUtils.deserializeObject(cacheJson,new TypeReference<ReportSessionCache>(){});
    }
}
