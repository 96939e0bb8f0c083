package kd.laver.dfa.io.entity.scenario.condition;

/**
 * Input condition of a scenario run.
 */
public abstract class IOScenarioCondition {

    /**
     * Report date "yyyy-MM-dd".
     */
    private String reportDate;

    public String getReportDate() {
        return reportDate;
    }

    public void setReportDate(String reportDate) {
        this.reportDate = reportDate;
    }
}
