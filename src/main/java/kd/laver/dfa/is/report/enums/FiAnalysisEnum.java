package kd.laver.dfa.is.report.enums;

/**
 * Financial analysis scenarios with the model prompt each one uses.
 */
public enum FiAnalysisEnum {
    /**
     * 年度财报对比
     */
    FINANCIAL_REPORT_PK(2001L),
    /**
     * 半年度财报对比
     */
    SEMI_FINANCIAL_REPORT_PK(2002L);

    private final Long promptId;

    FiAnalysisEnum(Long promptId) {
        this.promptId = promptId;
    }

    public Long getPromptId() {
        return promptId;
    }
}
