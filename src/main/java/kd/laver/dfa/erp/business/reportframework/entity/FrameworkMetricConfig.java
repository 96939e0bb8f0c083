package kd.laver.dfa.erp.business.reportframework.entity;

import java.util.List;

import kd.bos.util.CollectionUtils;

/**
 * Metric part of a section's data source: the metrics to read, the peer companies to compare
 * with, and the industry whose statistics are added (blank for none).
 */
public class FrameworkMetricConfig {

    private List<String> metricNumbers;

    private List<String> peerCompanyNumbers;

    private String industryCode;

    public FrameworkMetricConfig() {
    }

    public boolean hasConfigured() {
        return CollectionUtils.isNotEmpty(metricNumbers);
    }

    public List<String> getMetricNumbers() {
        return metricNumbers;
    }

    public void setMetricNumbers(List<String> metricNumbers) {
        this.metricNumbers = metricNumbers;
    }

    public List<String> getPeerCompanyNumbers() {
        return peerCompanyNumbers;
    }

    public void setPeerCompanyNumbers(List<String> peerCompanyNumbers) {
        this.peerCompanyNumbers = peerCompanyNumbers;
    }

    public String getIndustryCode() {
        return industryCode;
    }

    public void setIndustryCode(String industryCode) {
        this.industryCode = industryCode;
    }
}
