package kd.laver.dfa.common.entity.json;

import java.util.ArrayList;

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
    public JsonObject getJsonObject(int index) {
        Object value = get(index);
        JsonObject result = JsonObject.toJsonObject(value);
        if (result != value) {
            set(index, result);
        }
        return result;
    }
}
