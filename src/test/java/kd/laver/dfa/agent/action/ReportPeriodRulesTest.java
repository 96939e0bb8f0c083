/*
 * Unit tests that call the period helpers directly, with no host run and no test folder. They
 * cover quarter and half-year codes derived from report dates and converted back, the date range a
 * report covers for an accounting year-end given as a four-digit month and day, and the calendar
 * and fiscal-year period labels that covers and data notes use.
 */
package kd.laver.dfa.agent.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.laver.dfa.business.utils.PeriodUtil;
import kd.laver.dfa.common.utils.Pair;
import kd.laver.dfa.is.report.enums.FiPeriodTypeEnum;
import kd.laver.dfa.is.report.utils.ReportPeriodUtils;

/**
 * The period rules of the report plug-ins: the period code and report date a date gives, the
 * dates a report covers, and the period labels of the covers and data notes.
 */
class ReportPeriodRulesTest {

    @Test
    void reportDateGivesItsQuarterCodeAndBack() {
        // Quarter codes count quarters within the year: June 30 ends the second quarter, so
        // 2024-06-30 gives 2024-02, and 2024-02 converts back to 2024-06-30.
        assertEquals("2024-02", ReportPeriodUtils.convertQuarterlyPeriod("2024-06-30"));
        assertEquals("2024-06-30", ReportPeriodUtils.convertQuarterlyReportDateStr("2024-02"));
        assertEquals("2024-H1", ReportPeriodUtils.convertSemiAnnualPeriod("2024-06-30"));
        assertEquals("2024-H2", ReportPeriodUtils.convertSemiAnnualPeriod("2024-12-31"));
        // There is no fifth quarter, so converting 2024-05 back to a date must throw
        // KDBizException instead of returning a date.
        assertThrows(KDBizException.class, () -> ReportPeriodUtils.convertQuarterlyReportDateStr("2024-05"));
    }

    @Test
    void reportCoversFromTheLastFiscalYearEndToItsDate() {
        // With the year ending on 0331, code 2024-04 ends on 2024-12-31 and 2025-01 ends on
        // 2025-03-31. Both ranges start on 2024-04-01, the day after the last year-end.
        assertEquals("2024-04-01~2024-12-31", covered("0331", "2024-04"));
        assertEquals("2024-04-01~2025-03-31", covered("0331", "2025-01"));
    }

    /**
     * Joins the pair's start and end with a tilde, so a single assertion checks both dates.
     */
    private static String covered(String accountingDate, String quarterlyPeriod) {
        Pair<String, String> dates = ReportPeriodUtils.calculatePeriodDates(accountingDate, quarterlyPeriod);
        return dates.getKey() + "~" + dates.getValue();
    }

    @Test
    void periodLabelsOfCalendarAndFiscalYears() {
        // For an annual period only the year shows, so 2024-04 still reads 2024年度. The
        // FromFiscalYear variant labels the fiscal year (财年) instead.
        assertEquals("2024年度", PeriodUtil.std2text("2024-04", FiPeriodTypeEnum.ANNUAL.getValue()));
        assertEquals("2024年上半年", PeriodUtil.std2text("2024-02", FiPeriodTypeEnum.SEMI_ANNUAL.getValue()));
        assertEquals("2024年第三季度", PeriodUtil.std2text("2024-03", FiPeriodTypeEnum.QUARTERLY.getValue()));
        assertEquals("2025财年", PeriodUtil.std2textFromFiscalYear("2025-01", FiPeriodTypeEnum.ANNUAL.getValue()));
        assertEquals("2024财年下半年", PeriodUtil.std2textFromFiscalYear("2024-H2", FiPeriodTypeEnum.SEMI_ANNUAL.getValue()));
        assertEquals("2024财年第一季度", PeriodUtil.std2textFromFiscalYear("2024-01", FiPeriodTypeEnum.QUARTERLY.getValue()));
    }
}
