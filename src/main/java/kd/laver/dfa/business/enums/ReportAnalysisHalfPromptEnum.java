/*
 * Maps each ability of ReportAnalysisPromptEnum to its half-year prompt ids, one for A-share
 * companies and one for global companies. A lookup goes from the Chinese name to the base ability
 * and then scans the constants for the one that wraps that ability.
 */
package kd.laver.dfa.business.enums;

/**
 * Model prompts of the half-year report analysis per ability, for A-share companies and for global
 * (H-share, US) companies. The abilities are those of {@link ReportAnalysisPromptEnum}.
 */
public enum ReportAnalysisHalfPromptEnum {
    CORE_FINANCIAL_PERFORMANCE_ANALYSIS(ReportAnalysisPromptEnum.CORE_FINANCIAL_PERFORMANCE_ANALYSIS, 1201L, 1301L),
    MAIN_BUSINESS_CHANGE_ANALYSIS(ReportAnalysisPromptEnum.MAIN_BUSINESS_CHANGE_ANALYSIS, 1202L, 1302L),
    INDUSTRY_CHANGE_ANALYSIS(ReportAnalysisPromptEnum.INDUSTRY_CHANGE_ANALYSIS, 1203L, 1303L),
    STRATEGIC_TREND_ANALYSIS(ReportAnalysisPromptEnum.STRATEGIC_TREND_ANALYSIS, 1204L, 1304L),
    COMPETITION_ANALYSIS(ReportAnalysisPromptEnum.COMPETITION_ANALYSIS, 2208144402755381248L, 2208144402755381248L),
    RISK_SCANNING_ANALYSIS(ReportAnalysisPromptEnum.RISK_SCANNING_ANALYSIS, 1206L, 1306L),
    THREE_STATEMENTS_MAIN_ITEMS_ANALYSIS(ReportAnalysisPromptEnum.THREE_STATEMENTS_MAIN_ITEMS_ANALYSIS, 1207L, 1307L),
    HUMAN_EFFICIENCY_ANALYSIS(ReportAnalysisPromptEnum.HUMAN_EFFICIENCY_ANALYSIS, 1208L, 1308L),
    EXPENSE_ANALYSIS(ReportAnalysisPromptEnum.EXPENSE_ANALYSIS, 1209L, 1309L),
    PROFITABILITY_ANALYSIS(ReportAnalysisPromptEnum.PROFITABILITY_ANALYSIS, 1210L, 1310L),
    GROWTH_CAPABILITY_ANALYSIS(ReportAnalysisPromptEnum.GROWTH_CAPABILITY_ANALYSIS, 1211L, 1311L),
    SOLVENCY_ANALYSIS(ReportAnalysisPromptEnum.SOLVENCY_ANALYSIS, 1212L, 1312L),
    OPERATIONAL_CAPABILITY_ANALYSIS(ReportAnalysisPromptEnum.OPERATIONAL_CAPABILITY_ANALYSIS, 1213L, 1313L),
    CASH_FLOW_ANALYSIS(ReportAnalysisPromptEnum.CASH_FLOW_ANALYSIS, 1214L, 1314L),
    ASSET_QUALITY_ANALYSIS(ReportAnalysisPromptEnum.ASSET_QUALITY_ANALYSIS, 1215L, 1315L),
    FUTURE_PREDICTION_ANALYSIS(ReportAnalysisPromptEnum.FUTURE_PREDICTION_ANALYSIS, 1216L, 1316L);

    private final ReportAnalysisPromptEnum ability;
    private final Long promptId;
    private final Long globalPromptId;

    ReportAnalysisHalfPromptEnum(ReportAnalysisPromptEnum ability, Long promptId, Long globalPromptId) {
        this.ability = ability;
        this.promptId = promptId;
        this.globalPromptId = globalPromptId;
    }

    /**
     * Half-year prompt id of the ability (global set for H-share and US companies); null for an
     * unknown name.
     */
    public static Long getPromptIdForChineseName(boolean global, String chineseName) {
        // getByChineseName trims the name and gives null for a null or unknown name.
        ReportAnalysisPromptEnum ability = ReportAnalysisPromptEnum.getByChineseName(chineseName);
        for (ReportAnalysisHalfPromptEnum value : values()) {
            // An unknown name yields a null ability, which matches no constant, so the method
            // falls through to null.
            if (value.ability == ability && ability != null) {
                // Each ability is wrapped by exactly one constant here, so the first match is the
                // only one. The boxed id is returned as stored.
                return global ? value.globalPromptId : value.promptId;
            }
        }
        return null;
    }
}
