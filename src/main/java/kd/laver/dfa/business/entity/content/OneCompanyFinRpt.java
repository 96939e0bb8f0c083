package kd.laver.dfa.business.entity.content;

/**
 * Content of the command one_company_fin_rpt: one company's financial report analysis.
 */
public class OneCompanyFinRpt {

    private String stockCode;
    /**
     * Report date "yyyy-MM-dd", e.g. "2024-06-30".
     */
    private String reportDate;

    public String getStockCode() {
        return stockCode;
    }

    public void setStockCode(String stockCode) {
        this.stockCode = stockCode;
    }

    public String getReportDate() {
        return reportDate;
    }

    public void setReportDate(String reportDate) {
        this.reportDate = reportDate;
    }
}
