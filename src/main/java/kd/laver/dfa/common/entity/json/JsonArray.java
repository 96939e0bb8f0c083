package kd.laver.dfa.common.entity.json;

import java.util.ArrayList;
import java.util.Map;

import kd.laver.dfa.common.utils.JsonUtils;

/**
 * A JSON array with typed element access.
 */
public class JsonArray extends ArrayList<Object> {

    private static final long serialVersionUID = 1L;

    public JsonArray() {
    }

    /**
     * The element as a JsonObject, or null. A map element is converted and stored back.
     */
    @SuppressWarnings("unchecked")
    public JsonObject getJsonObject(int index) {
        Object value = get(index);
        if (value == null || value instanceof JsonObject) {
            return (JsonObject) value;
        }
        JsonObject result;
        if (value instanceof Map) {
            result = new JsonObject();
            result.putAll((Map<String, ?>) value);
        } else if (value instanceof String) {
            result = JsonObject.parse((String) value);
        } else {
            result = JsonUtils.deserializeObject(JsonUtils.serializeObject(value), JsonObject.class);
        }
        set(index, result);
        return result;
    }
}
