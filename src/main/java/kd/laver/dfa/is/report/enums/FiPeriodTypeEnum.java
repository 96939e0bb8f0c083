package kd.laver.dfa.is.report.enums;

/**
 * Financial period type; the value is the code that PeriodUtil reads.
 */
public enum FiPeriodTypeEnum {
    ANNUAL("annual"),
    SEMI_ANNUAL("semi_annual"),
    QUARTERLY("quarterly");

    private final String value;

    FiPeriodTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
