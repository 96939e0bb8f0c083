/*
 * Groups the three optional data-source parts of one section; Paragraph.hasConfigAny checks each
 * part for null and then for its own hasConfigured.
 */
package kd.laver.dfa.erp.business.reportframework.entity;

/**
 * Data source of one report section: report tables, financial metrics and GL account balances.
 * Each part is optional.
 */
public class ParagraphDatasource {

    /**
     * Null when the section reads no report templates or standard reports.
     */
    private FrameworkReportTableConfig reportTableConfig;

    /**
     * Null when the section reads no metrics; ParagraphFiMetricsServiceImpl also returns an empty
     * result for a null config.
     */
    private FrameworkMetricConfig frameworkMetricConfig;

    /**
     * Null when the section reads no GL account balances.
     */
    private FrameworkGLAcctBalanceTableConfig acctBalanceTableConfig;

    public ParagraphDatasource() {
    }

    public FrameworkReportTableConfig getReportTableConfig() {
        return reportTableConfig;
    }

    public void setReportTableConfig(FrameworkReportTableConfig reportTableConfig) {
        this.reportTableConfig = reportTableConfig;
    }

    public FrameworkMetricConfig getFrameworkMetricConfig() {
        return frameworkMetricConfig;
    }

    public void setFrameworkMetricConfig(FrameworkMetricConfig frameworkMetricConfig) {
        this.frameworkMetricConfig = frameworkMetricConfig;
    }

    public FrameworkGLAcctBalanceTableConfig getAcctBalanceTableConfig() {
        return acctBalanceTableConfig;
    }

    public void setAcctBalanceTableConfig(FrameworkGLAcctBalanceTableConfig acctBalanceTableConfig) {
        this.acctBalanceTableConfig = acctBalanceTableConfig;
    }
}
