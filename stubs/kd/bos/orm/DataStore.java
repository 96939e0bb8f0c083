// Stand-in of the host platform's database (kd.bos.orm): an in-memory table store, entity name ->
// rows. It is seeded once from the JSON file named by the system property "dfa.data"
// ({"entity": [ {field: value, ...}, ... ], ...}); saves write rows back into it.
package kd.bos.orm;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    private static final Map<String, List<DynamicObject>> TABLES = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);
    private static volatile boolean seeded;

    private DataStore() {
    }

    /** Replaces every table with the content of the given JSON file. */
    public static synchronized void seed(Path file) {
        TABLES.clear();
        seeded = true;
        if (file == null) {
            return;
        }
        try {
            JSONObject root = JSON.parseObject(Files.readString(file, StandardCharsets.UTF_8), Feature.OrderedField);
            for (String entity : root.keySet()) {
                JSONArray rows = root.getJSONArray(entity);
                List<DynamicObject> table = table(entity);
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = new DynamicObject(entity, rows.getJSONObject(i));
                    if (row.get("id") == null) {
                        row.set("id", IDS.incrementAndGet());
                    }
                    table.add(row);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the data file " + file, e);
        }
    }

    /** Copies of the rows of the entity that pass every filter, ordered by "field [desc], ...". */
    public static List<DynamicObject> select(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        synchronized (DataStore.class) {
            for (DynamicObject row : table(entity)) {
                boolean pass = true;
                for (QFilter f : filters == null ? new QFilter[0] : filters) {
                    pass = pass && (f == null || f.test(row));
                }
                if (pass) {
                    result.add(new DynamicObject(entity, row.getValues()));
                }
            }
        }
        if (orderBy != null && !orderBy.isBlank()) {
            Comparator<DynamicObject> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<DynamicObject> c = Comparator.comparing(r -> sortKey(r.get(words[0])));
                c = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? c.reversed() : c;
                order = order == null ? c : order.thenComparing(c);
            }
            result.sort(order);
        }
        return result;
    }

    /** Inserts the row, or replaces the stored row with the same id; a row without id gets one. */
    public static synchronized void save(DynamicObject row) {
        List<DynamicObject> table = table(row.getEntityName());
        Object id = row.getPkValue();
        if (id == null || "0".equals(String.valueOf(id))) {
            row.set("id", IDS.incrementAndGet());
        } else {
            table.removeIf(r -> String.valueOf(id).equals(String.valueOf(r.getPkValue())));
        }
        table.add(new DynamicObject(row.getEntityName(), row.getValues()));
    }

    private static List<DynamicObject> table(String entity) {
        if (!seeded) {
            synchronized (DataStore.class) {
                if (!seeded) {
                    String file = System.getProperty("dfa.data");
                    seed(file == null || file.isBlank() ? null : Path.of(file));
                }
            }
        }
        return TABLES.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparable sortKey(Object v) {
        if (v instanceof Number) {
            return new java.math.BigDecimal(v.toString());
        }
        return v == null ? "" : String.valueOf(v);
    }
}
