package kd.laver.dfa.common.cache;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * Values with an expiry (in seconds) in the platform distributed cache, without a key prefix.
 */
public final class CacheUtil {

    private static final ObjectMapper READER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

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
     * The stored value as the given type, or null when the key is absent or expired. A String is
     * returned as stored; other types are read from the stored text as JSON.
     */
    public static <T> T get(String key, Class<T> type) {
        String text = cache().get(key);
        if (text == null) {
            return null;
        }
        if (type == String.class || type == Object.class) {
            return type.cast(text);
        }
        try {
            return READER.readValue(text, type);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("cached value of " + key + " is not a " + type.getSimpleName(), e);
        }
    }
}
