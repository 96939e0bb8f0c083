package kd.laver.dfa.is.report.enums;

/**
 * Task flow of a report analysis: the report period type, for one company or a comparison of two.
 */
public enum TaskFlowTypeEnum {
    QUARTERLY_ANALYSIS(FiPeriodTypeEnum.QUARTERLY),
    SEMI_ANNUAL_ANALYSIS(FiPeriodTypeEnum.SEMI_ANNUAL),
    ANNUAL_ANALYSIS(FiPeriodTypeEnum.ANNUAL),
    QUARTERLY_PK(FiPeriodTypeEnum.QUARTERLY),
    SEMI_ANNUAL_PK(FiPeriodTypeEnum.SEMI_ANNUAL),
    ANNUAL_PK(FiPeriodTypeEnum.ANNUAL);

    private final FiPeriodTypeEnum periodType;

    TaskFlowTypeEnum(FiPeriodTypeEnum periodType) {
        this.periodType = periodType;
    }

    public FiPeriodTypeEnum getPeriodType() {
        return periodType;
    }
}
