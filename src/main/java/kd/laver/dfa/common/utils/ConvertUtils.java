package kd.laver.dfa.common.utils;

import java.util.Collection;
import java.util.Map;

/**
 * Value conversions.
 */
public final class ConvertUtils {

    private ConvertUtils() {
    }

    /**
     * The value as text: null stays null, a string as is, a map, collection or array as JSON,
     * anything else by its toString.
     */
    public static String toString(Object value) {
        if (value == null || value instanceof String) {
            return (String) value;
        }
        if (value instanceof Map || value instanceof Collection || value.getClass().isArray()) {
            return JsonUtils.serializeObject(value);
        }
        return value.toString();
    }
}
