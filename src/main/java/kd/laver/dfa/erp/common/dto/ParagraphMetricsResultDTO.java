/*
 * Holds company metric values and industry statistics as mutable lists that callers fill or
 * replace.
 */
package kd.laver.dfa.erp.common.dto;

import java.util.ArrayList;
import java.util.List;

import kd.laver.dfa.is.report.pojo.model.quota.FiCompanyQuotaValue;
import kd.laver.dfa.persondfa.adapter.dto.IndustryStatisticsDTO;

/**
 * Metric values of the current company and its peers, plus industry statistics. Both lists are
 * never null.
 */
public class ParagraphMetricsResultDTO {

    /**
     * Having no setter, this list can only be filled through its getter.
     */
    private List<FiCompanyQuotaValue> metricsDataList = new ArrayList<>();

    private List<IndustryStatisticsDTO> industryAverage = new ArrayList<>();

    public ParagraphMetricsResultDTO() {
    }

    public List<FiCompanyQuotaValue> getMetricsDataList() {
        return metricsDataList;
    }

    public List<IndustryStatisticsDTO> getIndustryAverage() {
        return industryAverage;
    }

    public void setIndustryAverage(List<IndustryStatisticsDTO> industryAverage) {
        // A null argument becomes an empty list, which keeps this field non-null.
        this.industryAverage = industryAverage == null ? new ArrayList<>() : industryAverage;
    }
}
