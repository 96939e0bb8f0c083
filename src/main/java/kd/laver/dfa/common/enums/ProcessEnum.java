package kd.laver.dfa.common.enums;

/**
 * Model service processes (agent workflows) started for the chat intentions. Each process has a
 * number for domestic companies and one for global (H-share or US-listed) companies; where there
 * is no separate global process both numbers are the same.
 */
public enum ProcessEnum {

    DFA_INTENTION_ROUTER_AGENT("dfa_intention_router_agent"),
    DFA_DATA_ANALYSIS("dfa_data_analysis"),
    DFA_RPT_ANALYSIS("dfa_rpt_analysis"),
    DFA_FINANCIAL_STATEMENTS("dfa_financial_statements"),
    DFA_ABILITY_ANALYSIS("dfa_ability_analysis"),
    DFA_LISTED_COMPANY_ABILITY_ANALYSIS("dfa_listed_company_ability_analysis"),
    DFA_COMPREHENSIVE_HEALTH_ASSESSMENT("dfa_comprehensive_health_assessment"),
    DFA_LISTED_COMPANY_FINANCIAL_ANALYSIS("dfa_listed_company_financial_analysis"),
    ONE_COMPANY_FIN_RPT("one_company_fin_rpt", "one_company_fin_rpt_global"),
    ONE_COMPANY_FIN_RPT_QUART("one_company_fin_rpt_quart", "one_company_fin_rpt_quart_global"),
    ONE_COMPANY_FIN_RPT_HALF("one_company_fin_rpt_half", "one_company_fin_rpt_half_global"),
    TWO_COMPANY_FIN_RPT_PK("two_company_fin_rpt_pk"),
    TWO_COMPANY_FIN_RPT_PK_QUART("two_company_fin_rpt_pk_quart"),
    TWO_COMPANY_FIN_RPT_PK_HALF("two_company_fin_rpt_pk_half"),
    DFA_FINANCIAL_COMPARISON("dfa_financial_comparison"),
    DFA_BENCHMARKING_ANALYSIS("dfa_benchmarking_analysis"),
    DFA_CHAT("dfa_chat"),
    FRF_REPORT_GENERATE("frf_report_generate"),
    FRF_AI_REWRITE("frf_ai_rewrite"),
    FRF_GENERATE_HTML("frf_generate_html");

    private final String processId;
    private final String globalProcessId;

    ProcessEnum(String processId) {
        this(processId, processId);
    }

    ProcessEnum(String processId, String globalProcessId) {
        this.processId = processId;
        this.globalProcessId = globalProcessId;
    }

    /**
     * The process number to start: the global one for H-share or US-listed companies.
     */
    public String getProcessId(boolean global) {
        return global ? globalProcessId : processId;
    }
}
