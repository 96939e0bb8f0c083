/*
 * Mutable holder for this command's two arguments; both stay null until set. Unlike
 * OneCompanyFinRpt, it carries a company name instead of a report date.
 */
package kd.laver.dfa.business.entity.content;

/**
 * Content of the command one_company_three_statement: one company's three statements.
 */
public class OneCompanyThreeStatement {

    private String stockCode;
    private String companyName;

    public String getStockCode() {
        return stockCode;
    }

    public void setStockCode(String stockCode) {
        this.stockCode = stockCode;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }
}
