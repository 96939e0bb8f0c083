package kd.laver.dfa.io.entity.scenario.condition;

/**
 * Condition of a single company financial report analysis.
 */
public class IOFinRptAnalysisCondition extends IOScenarioCondition {

    /**
     * Stock code as the client sent it.
     */
    private String stockCode;

    public String getStockCode() {
        return stockCode;
    }

    public void setStockCode(String stockCode) {
        this.stockCode = stockCode;
    }
}
