/*
 * Plain holder of one listed company's master data. ListedCompanyServiceImpl.query fills it column
 * by column, one instance per entity row.
 */
package kd.laver.dfa.is.fin.data.entity;

/**
 * Master data of a listed company.
 */
public class IpoCompanyInfo {

    /**
     * Holds the code in its stored form, even when the caller asked with a different spelling of
     * the same code.
     */
    private String stockCode;
    private String stockName;
    /**
     * getCompaniesByIndustry matches this code by exact equality.
     */
    private String industryCode;
    private String industryName;
    /**
     * Market code, see StockType ("A", "H", "US").
     */
    private String stockType;
    /**
     * Fiscal year end as "MMdd", e.g. "1231".
     */
    private String accountingDate;
    /**
     * Recording (bookkeeping) currency.
     */
    private String currency;
    /**
     * Profile text copied unchanged from the introduction column.
     */
    private String introduction;

    public String getStockCode() {
        return stockCode;
    }

    public void setStockCode(String stockCode) {
        this.stockCode = stockCode;
    }

    public String getStockName() {
        return stockName;
    }

    public void setStockName(String stockName) {
        this.stockName = stockName;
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

    public String getStockType() {
        return stockType;
    }

    public void setStockType(String stockType) {
        this.stockType = stockType;
    }

    /**
     * No parsing or checking happens here, so whatever text the entity holds is returned as is.
     */
    public String getAccountingDate() {
        return accountingDate;
    }

    public void setAccountingDate(String accountingDate) {
        this.accountingDate = accountingDate;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }
}
