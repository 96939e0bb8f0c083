package kd.laver.dfa.common.cache;

import java.math.BigDecimal;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.laver.dfa.common.utils.JsonUtils;

/**
 * Application-wide values in the platform distributed cache, without expiry and without a key
 * prefix. Strings are stored as they are, numbers and booleans as plain text, other objects as
 * JSON.
 */
public final class AppCacheUtil {

    /**
     * Reads stored JSON back. Whole numbers inside maps and lists come back as Long, so a Long
     * put into a cached map is a Long again whatever its size.
     */
    private static final ObjectMapper READER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(DeserializationFeature.USE_LONG_FOR_INTS, true);

    private AppCacheUtil() {
    }

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
    }

    /**
     * Stores the value under the key; a null value removes the key.
     */
    public static void put(String key, Object value) {
        if (value == null) {
            cache().remove(key);
            return;
        }
        cache().put(key, toText(value));
    }

    /**
     * The stored text, or null when the key is absent.
     */
    public static String get(String key) {
        return cache().get(key);
    }

    /**
     * The stored value as the given type, or null when the key is absent.
     */
    public static <T> T get(String key, Class<T> type) {
        return get(key, type, null);
    }

    /**
     * The stored value as the given type, or the default when the key is absent. A String is
     * returned as stored; other types are read from the stored text as JSON.
     */
    public static <T> T get(String key, Class<T> type, T defaultValue) {
        String text = cache().get(key);
        if (text == null) {
            return defaultValue;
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

    public static void remove(String key) {
        cache().remove(key);
    }

    private static String toText(Object value) {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof CharSequence || value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return JsonUtils.serializeObject(value);
    }
}
