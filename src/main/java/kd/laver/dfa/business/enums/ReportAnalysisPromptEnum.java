package kd.laver.dfa.business.enums;

import kd.laver.dfa.common.request.ResManagerCustom;

/**
 * Analysis abilities of a financial report analysis, with the model prompts of the annual (and
 * quarterly) report: one for A-share companies and one for global (H-share, US) companies.
 */
public enum ReportAnalysisPromptEnum {
    CORE_FINANCIAL_PERFORMANCE_ANALYSIS("核心财务表现", "ReportAnalysisPromptEnum_0", 1401L, 1101L),
    MAIN_BUSINESS_CHANGE_ANALYSIS("主营业务变化分析", "ReportAnalysisPromptEnum_1", 1402L, 1102L),
    INDUSTRY_CHANGE_ANALYSIS("行业变化分析", "ReportAnalysisPromptEnum_2", 1403L, 1103L),
    STRATEGIC_TREND_ANALYSIS("战略动向分析", "ReportAnalysisPromptEnum_3", 1404L, 1104L),
    COMPETITION_ANALYSIS("竞争分析", "ReportAnalysisPromptEnum_4", 2208144402755381248L, 2208144402755381248L),
    RISK_SCANNING_ANALYSIS("风险扫描", "ReportAnalysisPromptEnum_5", 1406L, 1106L),
    THREE_STATEMENTS_MAIN_ITEMS_ANALYSIS("三表主要项目分析", "ReportAnalysisPromptEnum_6", 2204448400668132352L, 1107L),
    HUMAN_EFFICIENCY_ANALYSIS("人效分析", "ReportAnalysisPromptEnum_7", 1408L, 1108L),
    EXPENSE_ANALYSIS("费用分析", "ReportAnalysisPromptEnum_8", 1409L, 1109L),
    PROFITABILITY_ANALYSIS("盈利能力分析", "ReportAnalysisPromptEnum_9", 1410L, 1110L),
    GROWTH_CAPABILITY_ANALYSIS("成长能力分析", "ReportAnalysisPromptEnum_10", 1411L, 1111L),
    SOLVENCY_ANALYSIS("偿债能力分析", "ReportAnalysisPromptEnum_11", 1412L, 1112L),
    OPERATIONAL_CAPABILITY_ANALYSIS("营运能力分析", "ReportAnalysisPromptEnum_12", 1413L, 1113L),
    CASH_FLOW_ANALYSIS("现金流分析", "ReportAnalysisPromptEnum_13", 1414L, 1114L),
    ASSET_QUALITY_ANALYSIS("资产质量分析", "ReportAnalysisPromptEnum_14", 1415L, 1115L),
    FUTURE_PREDICTION_ANALYSIS("未来预测", "ReportAnalysisPromptEnum_15", 1416L, 1116L);

    private static final String SYSTEM_TYPE = "laver-dfa-service";

    private final String chineseName;
    private final String resourceId;
    private final Long promptId;
    private final Long globalPromptId;

    ReportAnalysisPromptEnum(String chineseName, String resourceId, Long promptId, Long globalPromptId) {
        this.chineseName = chineseName;
        this.resourceId = resourceId;
        this.promptId = promptId;
        this.globalPromptId = globalPromptId;
    }

    public String getChineseName() {
        return chineseName;
    }

    /**
     * The ability with the Chinese name, or null.
     */
    public static ReportAnalysisPromptEnum getByChineseName(String chineseName) {
        if (chineseName == null) {
            return null;
        }
        for (ReportAnalysisPromptEnum value : values()) {
            if (value.chineseName.equals(chineseName.trim())) {
                return value;
            }
        }
        return null;
    }

    /**
     * Display name of the ability in the user's language; an unknown name comes back as given.
     */
    public static String getAnalysisNameForChineseName(String chineseName) {
        ReportAnalysisPromptEnum value = getByChineseName(chineseName);
        return value == null ? chineseName : ResManagerCustom.loadKDString(value.chineseName, value.resourceId, SYSTEM_TYPE);
    }

    /**
     * Progress text shown while the ability is analysed; null for a name that is no ability.
     */
    public static String getAgentMessageFroChineseName(String chineseName) {
        ReportAnalysisPromptEnum value = getByChineseName(chineseName);
        if (value == null) {
            return null;
        }
        String template = ResManagerCustom.loadKDString("正在进行%s，请稍候", "ReportAnalysisPromptEnum_16", SYSTEM_TYPE);
        return String.format(template, getAnalysisNameForChineseName(chineseName));
    }

    /**
     * Prompt id of the ability (global set for H-share and US companies); null for an unknown
     * name.
     */
    public static Long getPromptIdForChineseName(boolean isGlobal, String chineseName) {
        ReportAnalysisPromptEnum value = getByChineseName(chineseName);
        if (value == null) {
            return null;
        }
        return isGlobal ? value.globalPromptId : value.promptId;
    }
}
