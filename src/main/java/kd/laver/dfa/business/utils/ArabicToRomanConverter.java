package kd.laver.dfa.business.utils;

/**
 * Arabic numbers to Roman numerals written with the Unicode Roman numeral characters: 3 -> Ⅲ,
 * 12 -> Ⅻ, 13 -> ⅩⅢ.
 */
public final class ArabicToRomanConverter {

    /**
     * Ⅰ to Ⅻ (U+2160 to U+216B).
     */
    private static final char FIRST_NUMERAL = '\u2160';
    private static final int[] VALUES = {1000, 900, 500, 400, 100, 90, 50, 40, 10};
    private static final String[] SYMBOLS = {"Ⅿ", "ⅭⅯ", "Ⅾ", "ⅭⅮ", "Ⅽ", "ⅩⅭ", "Ⅼ", "ⅩⅬ", "Ⅹ"};

    private ArabicToRomanConverter() {
    }

    /**
     * Roman numeral of n (1 to 3999): one character up to 12, above that tens and hundreds
     * followed by the one-character numeral of the units. Other values come back as digits.
     */
    public static String convertArabicToRomanUnicode(int n) {
        if (n < 1 || n > 3999) {
            return String.valueOf(n);
        }
        if (n <= 12) {
            return String.valueOf((char) (FIRST_NUMERAL + n - 1));
        }
        StringBuilder sb = new StringBuilder();
        int rest = n;
        for (int i = 0; i < VALUES.length; i++) {
            while (rest >= VALUES[i]) {
                sb.append(SYMBOLS[i]);
                rest -= VALUES[i];
            }
        }
        if (rest > 0) {
            sb.append((char) (FIRST_NUMERAL + rest - 1));
        }
        return sb.toString();
    }
}
