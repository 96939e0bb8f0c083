package kd.laver.dfa.erp.common.enums;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

/**
 * Data cycle of report periods. A period is written "yyyy-N", N being the index of the period
 * inside its year: "2024-7" (MONTH), "2024-3" (QUARTER), "2024-2" (HALF_YEAR), "2024-1" (YEAR).
 */
public enum ReportItemGetDataCycle {
    MONTH(12),
    QUARTER(4),
    HALF_YEAR(2),
    YEAR(1);

    private final int periodsPerYear;

    ReportItemGetDataCycle(int periodsPerYear) {
        this.periodsPerYear = periodsPerYear;
    }

    /**
     * Running number of a period: year * periodsPerYear + N - 1. "yyyy" alone means N = 1.
     */
    public int toIndex(String period) {
        String[] parts = period.trim().split("-");
        int year = Integer.parseInt(parts[0].trim());
        int n = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 1;
        if (n < 1 || n > periodsPerYear) {
            throw new IllegalArgumentException("period " + period + " out of range for " + name());
        }
        return year * periodsPerYear + n - 1;
    }

    public String fromIndex(int index) {
        return (index / periodsPerYear) + "-" + (index % periodsPerYear + 1);
    }

    /**
     * The period in its plain form, e.g. "2024-07" becomes "2024-7".
     */
    public String normalize(String period) {
        return fromIndex(toIndex(period));
    }

    /**
     * All periods from start to end, both included, in time order.
     */
    public List<String> periodsBetween(String start, String end) {
        int from = toIndex(start);
        int to = toIndex(end);
        if (from > to) {
            int tmp = from;
            from = to;
            to = tmp;
        }
        List<String> periods = new ArrayList<>();
        for (int i = from; i <= to; i++) {
            periods.add(fromIndex(i));
        }
        return periods;
    }

    /**
     * Running month number (year * 12 + month - 1) of the first month of the period.
     */
    public int firstMonthIndex(String period) {
        int index = toIndex(period);
        int monthsPerPeriod = 12 / periodsPerYear;
        return (index / periodsPerYear) * 12 + (index % periodsPerYear) * monthsPerPeriod;
    }

    /**
     * Running month number of the last month of the period.
     */
    public int lastMonthIndex(String period) {
        return firstMonthIndex(period) + 12 / periodsPerYear - 1;
    }

    /**
     * Last day of the period as "yyyy-MM-dd", e.g. QUARTER "2024-3" gives "2024-09-30".
     */
    public String endDate(String period) {
        int month = lastMonthIndex(period);
        LocalDate date = YearMonth.of(month / 12, month % 12 + 1).atEndOfMonth();
        return date.toString();
    }
}
