/*
 * Holds only the market of a listed company; it is null until set, and StockType.getByValue gives
 * null for unknown codes.
 */
package kd.laver.dfa.is.report.pojo.model;

import kd.laver.dfa.is.report.enums.StockType;

/**
 * A company listed on a market.
 */
public class MarketCompany {

    private StockType stockType;

    public StockType getStockType() {
        return stockType;
    }

    public void setStockType(StockType stockType) {
        this.stockType = stockType;
    }
}
