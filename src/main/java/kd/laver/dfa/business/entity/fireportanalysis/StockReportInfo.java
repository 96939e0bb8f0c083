package kd.laver.dfa.business.entity.fireportanalysis;

import java.util.Map;

/**
 * One listed company's data for one report period: master data and the directory of the report
 * document.
 */
public class StockReportInfo {

    private String stockCode;
    private String stockName;
    /**
     * Market code, read with StockType.getByValue.
     */
    private String stockType;
    private String industryNameWithStock;
    private IndustryInfo industryInfo;
    /**
     * Table of contents of the report, one chapter per line, sections indented.
     */
    private String catalogue;
    /**
     * Chapter title -> chapter key (number) in the report document.
     */
    private Map<String, String> catalogueMap;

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

    public String getStockType() {
        return stockType;
    }

    public void setStockType(String stockType) {
        this.stockType = stockType;
    }

    public String getIndustryNameWithStock() {
        return industryNameWithStock;
    }

    public void setIndustryNameWithStock(String industryNameWithStock) {
        this.industryNameWithStock = industryNameWithStock;
    }

    public IndustryInfo getIndustryInfo() {
        return industryInfo;
    }

    public void setIndustryInfo(IndustryInfo industryInfo) {
        this.industryInfo = industryInfo;
    }

    public String getCatalogue() {
        return catalogue;
    }

    public void setCatalogue(String catalogue) {
        this.catalogue = catalogue;
    }

    public Map<String, String> getCatalogueMap() {
        return catalogueMap;
    }

    public void setCatalogueMap(Map<String, String> catalogueMap) {
        this.catalogueMap = catalogueMap;
    }

    /**
     * Industry of the company.
     */
    public static class IndustryInfo {

        private final String code;

        public IndustryInfo(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
