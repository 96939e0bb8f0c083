package kd.laver.dfa.common.utils;

/**
 * Null-safe string helpers: those of commons-lang3 plus {@link #getEmpty()}.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

    /**
     * The empty string "".
     */
    public static String getEmpty() {
        return EMPTY;
    }
}
