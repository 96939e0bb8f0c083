package kd.laver.dfa.common.chat.command;

/**
 * Type of a chat command. The constant names are the values sent by the client.
 */
public enum ChatCommandType {
    /**
     * 单公司三大报表
     */
    one_company_three_statement,
    /**
     * 单公司财报分析
     */
    one_company_fin_rpt,
    /**
     * 两家公司财报 pk
     */
    two_company_fin_rpt_pk,
    /**
     * 报告工厂：生成报告
     */
    FRF_GENREPORT,
    /**
     * 报告工厂：生成报告网页
     */
    FRF_GENREPORTHTML,
    /**
     * 报告工厂：改写报告
     */
    FRF_AIREWRITE,
    /**
     * 报告工厂：追加分析
     */
    FRF_APPENDANALYSIS,
    /**
     * 财务解读追问
     */
    FI_ANALYSIS_CHAT,
    /**
     * 财务对比追问
     */
    FI_COMPARE_CHAT
}
