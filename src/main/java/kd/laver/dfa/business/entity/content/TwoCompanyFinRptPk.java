package kd.laver.dfa.business.entity.content;

/**
 * Content of the command two_company_fin_rpt_pk: comparison of two companies' reports.
 */
public class TwoCompanyFinRptPk {

    private String stockCode1;
    private String stockCode2;
    /**
     * Report date "yyyy-MM-dd" of the first company.
     */
    private String reportDate;

    public String getStockCode1() {
        return stockCode1;
    }

    public void setStockCode1(String stockCode1) {
        this.stockCode1 = stockCode1;
    }

    public String getStockCode2() {
        return stockCode2;
    }

    public void setStockCode2(String stockCode2) {
        this.stockCode2 = stockCode2;
    }

    public String getReportDate() {
        return reportDate;
    }

    public void setReportDate(String reportDate) {
        this.reportDate = reportDate;
    }
}
