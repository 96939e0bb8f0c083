package kd.laver.dfa.io.entity.scenario.condition;

/**
 * Condition of a two company financial report comparison.
 */
public class IOFinRptPkCondition extends IOScenarioCondition {

    /**
     * Stock codes as the client sent them.
     */
    private String stockCode1;
    private String stockCode2;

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
}
