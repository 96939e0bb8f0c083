package kd.laver.dfa.business.utils;

/**
 * Arabic numbers to Chinese numerals as used in headings: 4 -> 四, 10 -> 十, 21 -> 二十一.
 */
public final class ArabicToChineseConverter {

    private static final String[] DIGITS = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
    private static final String[] UNITS = {"", "十", "百", "千"};

    private ArabicToChineseConverter() {
    }

    /**
     * Chinese numeral of n (0 to 9999); other values come back as Arabic digits.
     */
    public static String convertToChinese(int n) {
        if (n < 0 || n > 9999) {
            return String.valueOf(n);
        }
        if (n == 0) {
            return DIGITS[0];
        }
        String digits = String.valueOf(n);
        StringBuilder sb = new StringBuilder();
        boolean zero = false;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(i) - '0';
            int unit = digits.length() - 1 - i;
            if (d == 0) {
                zero = true;
                continue;
            }
            if (zero && sb.length() > 0) {
                sb.append(DIGITS[0]);
            }
            zero = false;
            // 10..19 are written 十, 十一, ... without a leading 一
            if (!(d == 1 && unit == 1 && i == 0)) {
                sb.append(DIGITS[d]);
            }
            sb.append(UNITS[unit]);
        }
        return sb.toString();
    }
}
