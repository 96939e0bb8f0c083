/*
 * Decodes Java-style escape sequences in one left-to-right pass: plain characters are copied to a
 * builder, and each backslash sequence is replaced with the character it denotes.
 */
package kd.laver.dfa.common.utils;

/**
 * Escape handling for text.
 */
public final class StringEscapeUtils {

    private StringEscapeUtils() {
    }

    /**
     * Turns Java escapes (\", \n, \t, \\, \\uXXXX, octal) back into characters; null stays null.
     */
    public static String unescapeJava(String text) {
        // Text without any backslash has nothing to decode, so the same instance is returned.
        if (text == null || text.indexOf('\\') < 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            // A backslash that is the last character has no escape letter after it, so it is
            // copied as is.
            if (c != '\\' || i + 1 >= text.length()) {
                sb.append(c);
                i++;
                continue;
            }
            char next = text.charAt(i + 1);
            i += 2;
            switch (next) {
                case 'n' -> sb.append('\n');
                case 't' -> sb.append('\t');
                case 'r' -> sb.append('\r');
                case 'b' -> sb.append('\b');
                case 'f' -> sb.append('\f');
                case '"', '\'', '\\' -> sb.append(next);
                case 'u' -> {
                    // Several u letters after the backslash are accepted and skipped. Exactly four
                    // characters must then follow; non-hex characters make parseInt throw
                    // NumberFormatException.
                    while (i < text.length() && text.charAt(i) == 'u') {
                        i++;
                    }
                    if (i + 4 > text.length()) {
                        throw new IllegalArgumentException("incomplete unicode escape in: " + text);
                    }
                    sb.append((char) Integer.parseInt(text.substring(i, i + 4), 16));
                    i += 4;
                }
                default -> {
                    if (next >= '0' && next <= '7') {
                        int end = i - 1;
                        // Octal escapes keep to the Java range: a first digit of 0 to 3 allows up
                        // to three digits, and 4 to 7 allows only two. So backslash-477 decodes
                        // octal 47, an apostrophe, followed by a literal 7.
                        int max = next <= '3' ? 3 : 2;
                        while (end < text.length() && end - (i - 1) < max && text.charAt(end) >= '0' && text.charAt(end) <= '7') {
                            end++;
                        }
                        sb.append((char) Integer.parseInt(text.substring(i - 1, end), 8));
                        i = end;
                    } else {
                        // unknown escape: kept as written
                        sb.append('\\').append(next);
                    }
                }
            }
        }
        return sb.toString();
    }
}
