package kd.laver.dfa.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Number formatting for display.
 */
public final class NumberUtil {

    private static final BigDecimal TEN_THOUSAND = new BigDecimal("10000");
    private static final BigDecimal HUNDRED_MILLION = new BigDecimal("100000000");

    private NumberUtil() {
    }

    /**
     * The amount with its unit, scaled for reading: from 100 million up in 亿 of the unit, from
     * 10 thousand up in 万 of the unit, otherwise in the unit; two decimals. For example
     * 123456789 with "元" gives "1.23亿元". A null amount gives "".
     */
    public static String convertAmountShow(BigDecimal amount, String unit) {
        if (amount == null) {
            return "";
        }
        String u = unit == null ? "" : unit;
        BigDecimal abs = amount.abs();
        if (abs.compareTo(HUNDRED_MILLION) >= 0) {
            return format(amount.divide(HUNDRED_MILLION)) + "亿" + u;
        }
        if (abs.compareTo(TEN_THOUSAND) >= 0) {
            return format(amount.divide(TEN_THOUSAND)) + "万" + u;
        }
        return format(amount) + u;
    }

    private static String format(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
