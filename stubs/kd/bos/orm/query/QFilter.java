// Stand-in of the host platform's ORM filter (kd.bos.orm.query): one condition "property op value",
// combined with others by and, and evaluated against rows of the in-memory table store.
// Operators: =, in, is not null.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        ands.add(other);
        return this;
    }

    /** This condition and every and-ed filter. */
    public boolean test(DynamicObject row) {
        boolean result = matches(row.get(property));
        for (QFilter f : ands) {
            result = result && f.test(row);
        }
        return result;
    }

    private boolean matches(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "in":
                return values().stream().anyMatch(v -> same(actual, v));
            case "is not null":
                return actual != null && !"".equals(actual);
            // Any other operator, such as > or like, throws here, and only when a row is tested,
            // not when the filter is built; the platform's QFilter accepts those operators.
            default:
                throw new IllegalArgumentException("unsupported operator: " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return value == null ? List.of() : List.of(value);
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        if (number(a) != null && number(b) != null) {
            return number(a).compareTo(number(b)) == 0;
        }
        return Objects.equals(text(a), text(b));
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "true".equalsIgnoreCase(text(v)) || "1".equals(text(v));
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        return null;
    }

    private static String text(Object v) {
        return String.valueOf(v);
    }
}
