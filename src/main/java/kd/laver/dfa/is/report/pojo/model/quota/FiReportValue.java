package kd.laver.dfa.is.report.pojo.model.quota;

import java.util.ArrayList;
import java.util.List;

/**
 * Metric values of one report period ("yyyy-MM-dd" report date or "yyyy-N").
 */
public class FiReportValue {

    private String period;

    private List<FiQuotaDetailsValue> data = new ArrayList<>();

    public FiReportValue(String period, List<FiQuotaDetailsValue> data) {
        this.period = period;
        this.data = data;
    }

    public String getPeriod() {
        return period;
    }

    public List<FiQuotaDetailsValue> getData() {
        return data;
    }
}
