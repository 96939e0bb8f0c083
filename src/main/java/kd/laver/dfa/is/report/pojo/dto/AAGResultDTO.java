/*
 * Carries one accounting system, organisation and policy with their report rows per period. Only
 * the row list has a default, so the three CodeName fields stay null until set.
 */
package kd.laver.dfa.is.report.pojo.dto;

import java.util.ArrayList;
import java.util.List;

import kd.laver.dfa.common.entity.CodeName;

/**
 * Report rows of one accounting system, organisation and policy, per period.
 */
public class AAGResultDTO {

    private CodeName accountingSystem;

    private CodeName accountingOrganization;

    private CodeName accountingPolicy;

    /**
     * Starts empty and is never null after construction or a setter call; the getter hands out
     * this live list, so callers can add periods to it directly.
     */
    private List<PeriodReportItemResultDTO> periodReportItemResults = new ArrayList<>();

    public AAGResultDTO() {
    }

    public CodeName getAccountingSystem() {
        return accountingSystem;
    }

    public void setAccountingSystem(CodeName accountingSystem) {
        this.accountingSystem = accountingSystem;
    }

    public CodeName getAccountingOrganization() {
        return accountingOrganization;
    }

    public void setAccountingOrganization(CodeName accountingOrganization) {
        this.accountingOrganization = accountingOrganization;
    }

    public CodeName getAccountingPolicy() {
        return accountingPolicy;
    }

    public void setAccountingPolicy(CodeName accountingPolicy) {
        this.accountingPolicy = accountingPolicy;
    }

    public List<PeriodReportItemResultDTO> getPeriodReportItemResults() {
        return periodReportItemResults;
    }

    public void setPeriodReportItemResults(List<PeriodReportItemResultDTO> periodReportItemResults) {
        // A null argument becomes a new empty list; any other list is kept as given, not copied.
        this.periodReportItemResults = periodReportItemResults == null ? new ArrayList<>() : periodReportItemResults;
    }
}
