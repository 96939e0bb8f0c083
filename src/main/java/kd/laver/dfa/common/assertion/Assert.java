package kd.laver.dfa.common.assertion;

import java.util.Objects;

import kd.bos.exception.KDBizException;

/**
 * Argument checks that throw a {@link KDBizException} carrying the given message.
 */
public final class Assert {

    private Assert() {
    }

    public static void notNull(Object obj, String message) {
        if (obj == null) {
            throw new KDBizException(message);
        }
    }

    /**
     * Fails for null, empty or whitespace-only text.
     */
    public static void notBlank(String text, String message) {
        if (text == null || text.trim().isEmpty()) {
            throw new KDBizException(message);
        }
    }

    /**
     * Fails unless both values are equal by {@link Objects#equals}. Only this Object form exists,
     * so calls mixing Integer and int stay unambiguous.
     */
    public static void equals(Object expected, Object actual, String message) {
        if (!Objects.equals(expected, actual)) {
            throw new KDBizException(message);
        }
    }
}
