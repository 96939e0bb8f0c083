package kd.laver.dfa.is.report.pojo.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Report rows of one accounting system, organisation and policy, per period.
 */
public class AAGResultDTO {

    private AccountingSystem accountingSystem;

    private AccountingOrganization accountingOrganization;

    private AccountingPolicy accountingPolicy;

    private List<PeriodReportItemResultDTO> periodReportItemResults = new ArrayList<>();

    public AAGResultDTO() {
    }

    public AccountingSystem getAccountingSystem() {
        return accountingSystem;
    }

    public void setAccountingSystem(AccountingSystem accountingSystem) {
        this.accountingSystem = accountingSystem;
    }

    public AccountingOrganization getAccountingOrganization() {
        return accountingOrganization;
    }

    public void setAccountingOrganization(AccountingOrganization accountingOrganization) {
        this.accountingOrganization = accountingOrganization;
    }

    public AccountingPolicy getAccountingPolicy() {
        return accountingPolicy;
    }

    public void setAccountingPolicy(AccountingPolicy accountingPolicy) {
        this.accountingPolicy = accountingPolicy;
    }

    public List<PeriodReportItemResultDTO> getPeriodReportItemResults() {
        return periodReportItemResults;
    }

    public void setPeriodReportItemResults(List<PeriodReportItemResultDTO> periodReportItemResults) {
        this.periodReportItemResults = periodReportItemResults == null ? new ArrayList<>() : periodReportItemResults;
    }
}
