package kd.laver.dfa.is.report.pojo.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Report rows of one period ("yyyy-N"). Each row is item code, item name, then the raw amounts in
 * the order of the requested item data types. Rows are mutable lists.
 */
public class PeriodReportItemResultDTO {

    private String period;

    private List<List<String>> reportItemResults = new ArrayList<>();

    public PeriodReportItemResultDTO(String period, List<List<String>> reportItemResults) {
        this.period = period;
        this.reportItemResults = reportItemResults;
    }

    public String getPeriod() {
        return period;
    }

    public List<List<String>> getReportItemResults() {
        return reportItemResults;
    }
}
