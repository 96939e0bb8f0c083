/*
 * Turns a standard period code into localized display text in calendar or fiscal year wording.
 * Both public methods delegate to text(), which splits the code at '-', chooses annual, half-year
 * or quarter wording by the period type, and formats through the resource loader, while quarter()
 * validates numeric suffixes. A malformed code or an unknown type raises a KDBizException.
 */
package kd.laver.dfa.business.utils;

import kd.bos.exception.KDBizException;
import kd.laver.dfa.common.request.ResManagerCustom;
import kd.laver.dfa.is.report.enums.FiPeriodTypeEnum;

/**
 * Display text of a standard period code: "yyyy-NN" (quarter NN, 01-04) or "yyyy-H1"/"yyyy-H2"
 * (half year), for a period type of FiPeriodTypeEnum.
 */
public final class PeriodUtil {

    private static final String SYSTEM_TYPE = "laver-dfa-service";
    /**
     * Indexed by quarter number minus one.
     */
    private static final String[] QUARTERS = {"一", "二", "三", "四"};

    private PeriodUtil() {
    }

    /**
     * Calendar year text, e.g. "2024年度", "2024年上半年", "2024年第三季度".
     */
    public static String std2text(String stdPeriod, String periodType) {
        return text(stdPeriod, periodType, false);
    }

    /**
     * Fiscal year text, e.g. "2024财年", "2024财年上半年", "2024财年第三季度".
     */
    public static String std2textFromFiscalYear(String stdPeriod, String periodType) {
        return text(stdPeriod, periodType, true);
    }

    private static String text(String stdPeriod, String periodType, boolean fiscal) {
        // Null or a code without '-', such as "2024", ends in the period error.
        String[] parts = stdPeriod == null ? new String[0] : stdPeriod.trim().split("-");
        if (parts.length < 2) {
            throw new KDBizException("period error " + stdPeriod);
        }
        String year = parts[0];
        // Upper-cased so "2024-h1" is read as "2024-H1".
        String suffix = parts[1].toUpperCase();
        // Annual wording ignores the suffix, so "2024-03" gives "2024年度".
        if (FiPeriodTypeEnum.ANNUAL.getValue().equals(periodType)) {
            return fiscal ? format("%s财年", "PeriodUtil_0", year) : format("%s年度", "PeriodUtil_1", year);
        }
        if (FiPeriodTypeEnum.SEMI_ANNUAL.getValue().equals(periodType)) {
            // An H suffix is the first half only for "H1", and H2 or any other H value counts as
            // the second half; a numeric suffix maps quarters 1-2 to the first half, so "2024-03"
            // is the second half.
            boolean firstHalf = suffix.startsWith("H") ? "H1".equals(suffix) : quarter(stdPeriod, suffix) <= 2;
            if (firstHalf) {
                return fiscal ? format("%s财年上半年", "PeriodUtil_2", year) : format("%s年上半年", "PeriodUtil_3", year);
            }
            return fiscal ? format("%s财年下半年", "PeriodUtil_4", year) : format("%s年下半年", "PeriodUtil_5", year);
        }
        if (FiPeriodTypeEnum.QUARTERLY.getValue().equals(periodType)) {
            String quarter = QUARTERS[quarter(stdPeriod, suffix) - 1];
            return fiscal ? format("%s财年第%s季度", "PeriodUtil_6", year, quarter)
                    : format("%s年第%s季度", "PeriodUtil_7", year, quarter);
        }
        // Any other type, null included, is rejected.
        throw new KDBizException("period type error " + periodType);
    }

    private static int quarter(String stdPeriod, String suffix) {
        try {
            // parseInt accepts "03" as 3; values outside 1 to 4 and text like "H1" reach the error
            // below.
            int quarter = Integer.parseInt(suffix);
            if (quarter >= 1 && quarter <= 4) {
                return quarter;
            }
        } catch (NumberFormatException e) {
            // falls through to the error below
        }
        throw new KDBizException("period error " + stdPeriod);
    }

    private static String format(String template, String resourceId, Object... args) {
        return String.format(ResManagerCustom.loadKDString(template, resourceId, SYSTEM_TYPE), args);
    }
}
