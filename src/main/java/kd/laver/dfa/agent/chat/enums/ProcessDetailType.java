/*
 * Defines a fixed set of process step types, each pairing a code string with a title bridge built
 * from three strings: a default Chinese text, a resource key of the form ProcessDetailType_n and
 * the project name laver-dfa-service. Callers read the code through getCode and the display text
 * through getTitle, which asks the bridge for its string on every call rather than keeping it. The
 * enum holds no mutable state, since both fields are final and set once in the constructor.
 */
package kd.laver.dfa.agent.chat.enums;

import kd.laver.dfa.common.request.MultiLangEnumBridgeCustom;

/**
 * 流程 type 枚举
 */
public enum ProcessDetailType {
    /**
     * Key numbers rise by one with each new title, from ProcessDetailType_0 here to _46 on the
     * last constant, so a new constant with a title of its own would take an unused number rather
     * than one already given out.
     */
    DATA_ANALYSIS("data_analysis", new MultiLangEnumBridgeCustom("文档解析","ProcessDetailType_0","laver-dfa-service")),
    /**
     * This code begins with an uppercase I, unlike every other code here, so any case-sensitive
     * match on codes has to use exactly Industry_expert.
     */
    INDUSTRY_EXPERT("Industry_expert",new MultiLangEnumBridgeCustom("财务数据整合","ProcessDetailType_1","laver-dfa-service")),
    COMPETITIVENESS_ANALYSIS("competitiveness_analysis", new MultiLangEnumBridgeCustom("竞争力分析","ProcessDetailType_2","laver-dfa-service")),
    FINANCIAL_PERFORMANCE_ANALYSIS("financial_performance_analysis", new MultiLangEnumBridgeCustom("准确性校验","ProcessDetailType_3","laver-dfa-service")),
    REPORT_GENERATION_1("report_generation_1", new MultiLangEnumBridgeCustom("报告编写","ProcessDetailType_4","laver-dfa-service")),
    PRODUCT_STRUCTURE_ANALYSIS_1("product_structure_analysis_1", new MultiLangEnumBridgeCustom("内容逻辑评审","ProcessDetailType_5","laver-dfa-service")),
    REPORT_GENERATION_2("report_generation_2", new MultiLangEnumBridgeCustom("报告精调","ProcessDetailType_6","laver-dfa-service")),
    PRODUCT_STRUCTURE_ANALYSIS_2("product_structure_analysis_2", new MultiLangEnumBridgeCustom("报告总评审","ProcessDetailType_7","laver-dfa-service")),
    REPORT_GENERATION_3("report_generation_3", new MultiLangEnumBridgeCustom("报告输出","ProcessDetailType_8","laver-dfa-service")),
    PRODUCT_STRUCTURE_ANALYSIS("product_structure_analysis", new MultiLangEnumBridgeCustom("产品结构分析","ProcessDetailType_9","laver-dfa-service")),
    REPORT_GENERATION("report_generation", new MultiLangEnumBridgeCustom("报告生成","ProcessDetailType_10","laver-dfa-service")),

    /**
     * This group carries keys 11 to 16 in declaration order, continuing from key 10 on
     * REPORT_GENERATION.
     */
    DOC_EXTRACT("doc_extract", new MultiLangEnumBridgeCustom("文档提取","ProcessDetailType_11","laver-dfa-service")),
    FI_REPORT_INTERPRETATION("fi_report_interpretation", new MultiLangEnumBridgeCustom("财报解读","ProcessDetailType_12","laver-dfa-service")),
    EXTRACT_ABSTRACT("extract_abstract", new MultiLangEnumBridgeCustom("提炼摘要","ProcessDetailType_13","laver-dfa-service")),
    CONTENT_ANALYSIS("content_analysis", new MultiLangEnumBridgeCustom("内容分析","ProcessDetailType_14","laver-dfa-service")),
    COMPARE_ANALYSIS("compare_analysis", new MultiLangEnumBridgeCustom("对比分析","ProcessDetailType_15","laver-dfa-service")),
    DOC_GENERATE("doc_generate", new MultiLangEnumBridgeCustom("文档生成","ProcessDetailType_16","laver-dfa-service")),

    ANALYSIS_PLANNING("analysis_planning", new MultiLangEnumBridgeCustom("分析规划","ProcessDetailType_17","laver-dfa-service")),
    SCENARIO_ANALYSIS("scenario_analysis", new MultiLangEnumBridgeCustom("场景分析","ProcessDetailType_18","laver-dfa-service")),
    DATA_COLLECTION("data_collection", new MultiLangEnumBridgeCustom("数据采集","ProcessDetailType_19","laver-dfa-service")),
    ANALYTICS_ENGINE("analytics_engine", new MultiLangEnumBridgeCustom("智能分析","ProcessDetailType_20","laver-dfa-service")),
    FINANCIAL_STATEMENT_ANALYSIS("financial_statement_analysis", new MultiLangEnumBridgeCustom("财务分析","ProcessDetailType_21","laver-dfa-service")),
    MULTIMODAL_READING("multimodal_reading", new MultiLangEnumBridgeCustom("多模态读取","ProcessDetailType_22","laver-dfa-service")),
    DATA_SORTING("data_sorting", new MultiLangEnumBridgeCustom("数据整理","ProcessDetailType_23","laver-dfa-service")),
    MANUFACTURING_EXPERT("manufacturing_expert", new MultiLangEnumBridgeCustom("制造业专家","ProcessDetailType_24","laver-dfa-service")),
    BALANCE_SHEET_ANALYSIS("balance_sheet_analysis", new MultiLangEnumBridgeCustom("资产负债表分析","ProcessDetailType_25","laver-dfa-service")),
    INCOME_STATEMENT_ANALYSIS("income_statement_analysis", new MultiLangEnumBridgeCustom("利润表分析","ProcessDetailType_26","laver-dfa-service")),
    CASH_FLOW_STATEMENT_ANALYSIS("cash_flow_statement_analysis", new MultiLangEnumBridgeCustom("现金流量表分析","ProcessDetailType_27","laver-dfa-service")),
    THREE_TABLE_LINK("three_table_link", new MultiLangEnumBridgeCustom("三表联动诊断","ProcessDetailType_28","laver-dfa-service")),
    INTER_TABLE_RECONCILIATION_ANALYSIS("inter_table_reconciliation_analysis", new MultiLangEnumBridgeCustom("表间勾稽分析","ProcessDetailType_29","laver-dfa-service")),
    RISK_WARNING("risk_warning", new MultiLangEnumBridgeCustom("风险识别","ProcessDetailType_30","laver-dfa-service")),
    /**
     * COPY_CHECKING reuses the text and key ProcessDetailType_16 of DOC_GENERATE, so the two show
     * the same title while their codes differ; HEALTH_ANALYSIS_PLANNING on the next line likewise
     * shares key 17 and its text with ANALYSIS_PLANNING.
     */
    COPY_CHECKING("copy_checking", new MultiLangEnumBridgeCustom("文档生成","ProcessDetailType_16","laver-dfa-service")),
    HEALTH_ANALYSIS_PLANNING("health_analysis_planning", new MultiLangEnumBridgeCustom("分析规划","ProcessDetailType_17","laver-dfa-service")),
    /**
     * Key numbering resumes at 31, following RISK_WARNING's 30, because the two constants above
     * take keys that are already in use.
     */
    HEALTH_FINANCIAL_INDICATOR_CALCULATION("health_financial_indicator_calculation", new MultiLangEnumBridgeCustom("财务指标计算","ProcessDetailType_31","laver-dfa-service")),
    HEALTH_PROFITABILITY_EVALUATION("health_profitability_evaluation", new MultiLangEnumBridgeCustom("盈利能力评估","ProcessDetailType_32","laver-dfa-service")),
    HEALTH_ASSET_QUALITY_EVALUATION("health_asset_quality_evaluation", new MultiLangEnumBridgeCustom("资产质量评估","ProcessDetailType_33","laver-dfa-service")),
    HEALTH_OPERATIONAL_CAPABILITY_EVALUATION("health_operational_capability_evaluation", new MultiLangEnumBridgeCustom("运营能力评估","ProcessDetailType_34","laver-dfa-service")),
    HEALTH_CASH_ACQUISITION_CAPABILITY_EVALUATION("health_cash_acquisition_capability_evaluation", new MultiLangEnumBridgeCustom("现金流评估","ProcessDetailType_35","laver-dfa-service")),
    HEALTH_GROWTH_CAPABILITY_EVALUATION("health_growth_capability_evaluation", new MultiLangEnumBridgeCustom("成长能力评估","ProcessDetailType_36","laver-dfa-service")),
    HEALTH_SOLVENCY_EVALUATION("health_solvency_evaluation", new MultiLangEnumBridgeCustom("偿债能力评估","ProcessDetailType_37","laver-dfa-service")),
    HEALTH_COPY_CHECKING("health_copy_checking", new MultiLangEnumBridgeCustom("文档核对","ProcessDetailType_38","laver-dfa-service")),

    /**
     * QUART_MESSAGE1 to QUART_MESSAGE8 carry keys 39 to 46 in order, so each key is the name's
     * number plus 38; for example QUART_MESSAGE5 maps to ProcessDetailType_43.
     */
    QUART_MESSAGE1("quart_message1", new MultiLangEnumBridgeCustom("核心财务表现","ProcessDetailType_39","laver-dfa-service")),
    QUART_MESSAGE2("quart_message2", new MultiLangEnumBridgeCustom("近5季度趋势分析","ProcessDetailType_40","laver-dfa-service")),
    QUART_MESSAGE3("quart_message3", new MultiLangEnumBridgeCustom("三表主要项目大幅变动及指标分析","ProcessDetailType_41","laver-dfa-service")),
    QUART_MESSAGE4("quart_message4", new MultiLangEnumBridgeCustom("行业及公司业务变化影响分析","ProcessDetailType_42","laver-dfa-service")),
    QUART_MESSAGE5("quart_message5", new MultiLangEnumBridgeCustom("业绩预测","ProcessDetailType_43","laver-dfa-service")),
    QUART_MESSAGE6("quart_message6", new MultiLangEnumBridgeCustom("风险与展望","ProcessDetailType_44","laver-dfa-service")),
    QUART_MESSAGE7("quart_message7", new MultiLangEnumBridgeCustom("数据准确性校验","ProcessDetailType_45","laver-dfa-service")),

    /**
     * The semicolon ends the constant list; key 46 on this constant is the highest key used in the
     * enum.
     */
    QUART_MESSAGE8("quart_message8", new MultiLangEnumBridgeCustom("模型润色","ProcessDetailType_46","laver-dfa-service"));

    /**
     * Every code in the list is distinct, unlike the titles, so the code and not the title tells
     * two steps apart; getCode returns it unchanged.
     */
    private final String code;

    /**
     * Holds the default text, the key and the project name; the shown code turns it into a string
     * only when getTitle calls loadKDString.
     */
    private final MultiLangEnumBridgeCustom title;

    /**
     * Runs once per constant when the enum class initializes and checks neither argument, so a
     * null title would only fail later, with a NullPointerException in getTitle.
     */
    ProcessDetailType(String code, MultiLangEnumBridgeCustom title) {
        this.code = code;
        this.title = title;
    }

    public String getCode() {
        return code;
    }

    /**
     * Calls loadKDString on every request instead of storing the result, so constants that share a
     * key, such as DOC_GENERATE and COPY_CHECKING, always return the same text as each other.
     */
    public String getTitle() {
        return this.title.loadKDString();
    }
}
