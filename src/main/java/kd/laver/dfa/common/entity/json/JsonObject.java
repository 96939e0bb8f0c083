package kd.laver.dfa.common.entity.json;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.laver.dfa.common.utils.JsonUtils;

/**
 * An ordered JSON object. Nested objects and arrays read from JSON are plain maps and lists;
 * the typed getters turn them into JsonObject / JsonArray and keep the converted value.
 */
public class JsonObject extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public JsonObject() {
    }

    /**
     * Parses JSON object text; null text gives null.
     */
    public static JsonObject parse(String json) {
        return JsonUtils.deserializeObject(json, JsonObject.class);
    }

    /**
     * The value as text: null stays null, a string as is, an object or array as JSON, anything
     * else by its toString.
     */
    public String getString(String key) {
        Object value = get(key);
        if (value == null || value instanceof String) {
            return (String) value;
        }
        if (value instanceof Map || value instanceof List) {
            return JsonUtils.serializeObject(value);
        }
        return value.toString();
    }

    /**
     * Same as {@link #getString(String)}.
     */
    public String getStringValue(String key) {
        return getString(key);
    }

    /**
     * The nested object, or null when absent. A map value is converted and stored back, so
     * changes to the returned object are seen in this one.
     */
    public JsonObject getJsonObject(String key) {
        Object value = get(key);
        JsonObject result = toJsonObject(value);
        if (result != value) {
            put(key, result);
        }
        return result;
    }

    /**
     * The value as a JsonObject: itself, a copy of a map, parsed text, or a converted bean.
     */
    @SuppressWarnings("unchecked")
    static JsonObject toJsonObject(Object value) {
        if (value == null || value instanceof JsonObject) {
            return (JsonObject) value;
        }
        if (value instanceof Map) {
            JsonObject result = new JsonObject();
            result.putAll((Map<String, ?>) value);
            return result;
        }
        if (value instanceof String) {
            return parse((String) value);
        }
        return JsonUtils.deserializeObject(JsonUtils.serializeObject(value), JsonObject.class);
    }

    /**
     * The nested array, or null when absent. A list value is converted and stored back.
     */
    public JsonArray getJsonArray(String key) {
        Object value = get(key);
        if (value == null || value instanceof JsonArray) {
            return (JsonArray) value;
        }
        JsonArray result;
        if (value instanceof List) {
            result = new JsonArray();
            result.addAll((List<?>) value);
        } else if (value instanceof String) {
            result = JsonUtils.deserializeObject((String) value, JsonArray.class);
        } else {
            result = JsonUtils.deserializeObject(JsonUtils.serializeObject(value), JsonArray.class);
        }
        put(key, result);
        return result;
    }
}
