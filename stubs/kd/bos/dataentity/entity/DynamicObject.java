// Stand-in of the host platform's ORM row (kd.bos.dataentity.entity): the values of one row of an
// entity, read and written by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {

    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject(String entityName, Map<String, Object> values) {
        this(entityName);
        this.values.putAll(values);
    }

    public String getEntityName() {
        return entityName;
    }

    /** A copy of every value of the row. */
    public Map<String, Object> getValues() {
        return new LinkedHashMap<>(values);
    }

    /**
     * Any property name is accepted here and an unset one reads as null, whereas the platform's
     * row checks names against its entity type.
     */
    public Object get(String prop) {
        return values.get(prop);
    }

    public void set(String prop, Object value) {
        values.put(prop, value);
    }

    /**
     * This stub always reads "id", whereas the platform's row reads its entity type's primary key
     * property.
     */
    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String prop) {
        Object v = values.get(prop);
        return v == null ? null : String.valueOf(v);
    }

    public long getLong(String prop) {
        Object v = values.get(prop);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || String.valueOf(v).isBlank() ? 0L : new BigDecimal(String.valueOf(v).trim()).longValue();
    }

    public int getInt(String prop) {
        return (int) getLong(prop);
    }

    public boolean getBoolean(String prop) {
        Object v = values.get(prop);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("true".equalsIgnoreCase(String.valueOf(v)) || "1".equals(String.valueOf(v)));
    }

    public BigDecimal getBigDecimal(String prop) {
        Object v = values.get(prop);
        if (v == null || String.valueOf(v).isBlank()) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(String.valueOf(v).trim());
    }

    @Override
    public String toString() {
        return entityName + values;
    }
}
