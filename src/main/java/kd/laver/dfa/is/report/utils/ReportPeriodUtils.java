package kd.laver.dfa.is.report.utils;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.YearMonth;

import kd.bos.exception.KDBizException;
import kd.laver.dfa.common.utils.Pair;

/**
 * Conversions between report dates ("yyyy-MM-dd", the last day of a calendar quarter) and
 * quarterly period codes ("yyyy-NN", NN = 01..04, the calendar quarter of the report date).
 */
public final class ReportPeriodUtils {

    private static final String FISCAL_YEAR_END_DEFAULT = "1231";

    private ReportPeriodUtils() {
    }

    /**
     * "2024-06-30" -> "2024-02"; the month picks the quarter (1-3 -> 01, ..., 10-12 -> 04).
     */
    public static String convertQuarterlyPeriod(String reportDate) {
        int[] yearMonth = parseYearMonth(reportDate);
        int quarter = (yearMonth[1] - 1) / 3 + 1;
        return String.format("%04d-%02d", yearMonth[0], quarter);
    }

    /**
     * "2024-02" -> "2024-06-30": the last day of the quarter of the period code.
     */
    public static String convertQuarterlyReportDateStr(String quarterlyPeriod) {
        return quarterEnd(quarterlyPeriod).toString();
    }

    /**
     * "2024-06-30" -> "2024-H1", "2024-12-31" -> "2024-H2": the half year of the report date.
     */
    public static String convertSemiAnnualPeriod(String reportDateStr) {
        int[] yearMonth = parseYearMonth(reportDateStr);
        return String.format("%04d-H%d", yearMonth[0], yearMonth[1] <= 6 ? 1 : 2);
    }

    /**
     * Start and end date ("yyyy-MM-dd") of the period a report covers: it ends on the report date
     * of the period code and starts on the day after the last fiscal year end before it.
     *
     * @param accountingDate fiscal year end as "MMdd"; blank means "1231"
     */
    public static Pair<String, String> calculatePeriodDates(String accountingDate, String quarterlyPeriod) {
        LocalDate end = quarterEnd(quarterlyPeriod);
        String mmdd = accountingDate == null || accountingDate.trim().length() != 4 ? FISCAL_YEAR_END_DEFAULT : accountingDate.trim();
        LocalDate fiscalEnd = fiscalYearEnd(end.getYear(), mmdd);
        if (!fiscalEnd.isBefore(end)) {
            fiscalEnd = fiscalYearEnd(end.getYear() - 1, mmdd);
        }
        return new Pair<>(fiscalEnd.plusDays(1).toString(), end.toString());
    }

    private static LocalDate fiscalYearEnd(int year, String mmdd) {
        try {
            int month = Integer.parseInt(mmdd.substring(0, 2));
            int day = Integer.parseInt(mmdd.substring(2, 4));
            YearMonth ym = YearMonth.of(year, month);
            return ym.atDay(Math.min(day, ym.lengthOfMonth()));
        } catch (NumberFormatException | DateTimeException e) {
            throw new KDBizException("accountingDate error " + mmdd);
        }
    }

    private static LocalDate quarterEnd(String quarterlyPeriod) {
        int[] yearQuarter = parseYearMonth(quarterlyPeriod);
        if (yearQuarter[1] < 1 || yearQuarter[1] > 4) {
            throw new KDBizException("quarterlyPeriod error " + quarterlyPeriod);
        }
        return YearMonth.of(yearQuarter[0], yearQuarter[1] * 3).atEndOfMonth();
    }

    /**
     * The first two numeric fields of "yyyy-MM[-dd]" (or "yyyy-NN").
     */
    private static int[] parseYearMonth(String text) {
        String[] parts = text == null ? new String[0] : text.trim().split("-");
        if (parts.length < 2) {
            throw new KDBizException("period error " + text);
        }
        try {
            int year = Integer.parseInt(parts[0]);
            int second = Integer.parseInt(parts[1]);
            if (second < 1 || second > 12) {
                throw new KDBizException("period error " + text);
            }
            return new int[]{year, second};
        } catch (NumberFormatException e) {
            throw new KDBizException("period error " + text);
        }
    }
}
