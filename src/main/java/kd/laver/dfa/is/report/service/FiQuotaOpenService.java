package kd.laver.dfa.is.report.service;

import java.util.List;
import java.util.Map;

import kd.laver.dfa.is.report.pojo.model.item.FiRptItem;

/**
 * Fiscal data and metric values of listed companies.
 */
public interface FiQuotaOpenService {

    /**
     * Fiscal year end of the company as "MMdd"; "1231" when unknown.
     */
    String getAccountingDate(String stockCode);

    /**
     * Whether the fiscal year is the calendar year.
     */
    boolean getIsNatureYear(String stockCode);

    /**
     * Recording currency of the company; "" when unknown.
     */
    String getRecordingCurrency(String stockCode);

    /**
     * Metric values: stock code -> period ("yyyy-MM-dd") -> metric number -> value (plain decimal).
     * Missing values are left out.
     */
    Map<String, Map<String, Map<String, String>>> getGlobalQuotaData(List<String> stockCodes, List<String> periods, List<FiRptItem> items);

    /**
     * As {@link #getGlobalQuotaData(List, List, List)}; with singleQuarter the values of the
     * quarter alone are returned instead of the values of the whole report period.
     */
    Map<String, Map<String, Map<String, String>>> getGlobalQuotaData(List<String> stockCodes, List<String> periods, List<FiRptItem> items, boolean singleQuarter);
}
