/*
 * Holds one industry's mean and median for one metric at one report date, with the report date,
 * industry code and name, and metric code as its other fields. It has a no-argument constructor
 * and a getter and setter for each field, so every field stays null until its setter is called.
 */
package kd.laver.dfa.persondfa.adapter.dto;

import java.math.BigDecimal;

/**
 * Industry mean and median of one metric for one report date.
 */
public class IndustryStatisticsDTO {

    private String reportDate;

    private String industryCode;

    private String industryName;

    private String metricCode;

    /**
     * BigDecimal keeps the statistic's decimal value and scale exactly; a null here means the mean
     * was never set.
     */
    private BigDecimal mean;

    private BigDecimal median;

    public IndustryStatisticsDTO() {
    }

    public String getReportDate() {
        return reportDate;
    }

    public void setReportDate(String reportDate) {
        this.reportDate = reportDate;
    }

    public String getIndustryCode() {
        return industryCode;
    }

    public void setIndustryCode(String industryCode) {
        this.industryCode = industryCode;
    }

    public String getIndustryName() {
        return industryName;
    }

    public void setIndustryName(String industryName) {
        this.industryName = industryName;
    }

    public String getMetricCode() {
        return metricCode;
    }

    public void setMetricCode(String metricCode) {
        this.metricCode = metricCode;
    }

    public BigDecimal getMean() {
        return mean;
    }

    public void setMean(BigDecimal mean) {
        this.mean = mean;
    }

    public BigDecimal getMedian() {
        return median;
    }

    public void setMedian(BigDecimal median) {
        this.median = median;
    }
}
