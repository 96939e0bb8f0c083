package kd.laver.dfa.common.utils;

import java.util.Locale;

/**
 * Stock code conversions.
 */
public final class StockCodeUtils {

    private static final int HK_CODE_LENGTH = 5;

    private StockCodeUtils() {
    }

    /**
     * Turns a Hong Kong code in its market-tagged form ("0700.HK", "HK0700", "HK.00700") back into
     * the plain five-digit code ("00700"). Other codes come back trimmed but otherwise unchanged;
     * null stays null.
     */
    public static String reverseHkStockCodeConvert(String stockCode) {
        if (stockCode == null) {
            return null;
        }
        String code = stockCode.trim();
        String upper = code.toUpperCase(Locale.ROOT);
        String digits;
        if (upper.endsWith(".HK")) {
            digits = code.substring(0, code.length() - 3);
        } else if (upper.startsWith("HK")) {
            digits = code.substring(2);
            if (digits.startsWith(".")) {
                digits = digits.substring(1);
            }
        } else {
            return code;
        }
        digits = digits.trim();
        if (digits.isEmpty() || !digits.chars().allMatch(Character::isDigit)) {
            return code;
        }
        StringBuilder sb = new StringBuilder(digits);
        while (sb.length() < HK_CODE_LENGTH) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }
}
