package kd.laver.dfa.common.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * Values with an expiry (in seconds) in the platform distributed cache, without a key prefix.
 */
public final class CacheUtil {

    private CacheUtil() {
    }

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
    }

    /**
     * Stores the text under the key; it expires after the given number of seconds.
     */
    public static void put(String key, String value, int timeoutSeconds) {
        if (value == null) {
            cache().remove(key);
            return;
        }
        cache().put(key, value, timeoutSeconds);
    }

    /**
     * The stored text, or null when the key is absent or expired.
     */
    public static String get(String key) {
        return cache().get(key);
    }

    /**
     * The stored value as the given type (read as AppCacheUtil reads it: both share one store), or
     * null when the key is absent or expired.
     */
    public static <T> T get(String key, Class<T> type) {
        return AppCacheUtil.get(key, type);
    }
}
