/*
 * Holds a chat session's report context: a context kind plus a stock code and company name.
 * getDefault is the only place here that picks the kind. The setters accept any value, null
 * included.
 */
package kd.laver.dfa.agent.chat.entity;

/**
 * Report context of a chat session: the company the session is about.
 */
public class ReportSessionCache {

    /**
     * 上市公司
     */
    private static final String MARKET_COMPANY = "marketCompany";

    /**
     * getDefault sets this to the MARKET_COMPANY constant. setType takes any string without
     * checking it.
     */
    private String type;

    private String stockCode;

    private String companyName;

    /**
     * The context of a listed company.
     */
    public static ReportSessionCache getDefault(String stockCode, String companyName) {
        // Both arguments are stored as given, so a null code or name passes through unchecked.
        ReportSessionCache cache = new ReportSessionCache();
        cache.setType(MARKET_COMPANY);
        cache.setStockCode(stockCode);
        cache.setCompanyName(companyName);
        return cache;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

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
