/*
 * Treats null and empty collections alike, so callers skip a separate null test.
 */
package kd.laver.dfa.common.utils;

import java.util.Collection;

/**
 * Null-safe collection checks.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        // Negation of isEmpty, so null gives false.
        return !isEmpty(c);
    }
}
