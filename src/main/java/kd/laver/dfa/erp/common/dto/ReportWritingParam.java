/*
 * Carries the data source, period cycle, period bounds, and the number and display name of the
 * accounting system, organisation and policy. reportPeriods turns the cycle and bounds into the
 * period list that the query services iterate. The services treat a blank system or policy number
 * as no filter and a blank organisation number as an error.
 */
package kd.laver.dfa.erp.common.dto;

import java.util.List;

import kd.bos.exception.KDBizException;
import kd.laver.dfa.erp.common.enums.ReportItemGetDataCycle;
import kd.laver.dfa.erp.common.enums.ReportWritingDataSourceTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * Report-writing parameters chosen for one report, stored as JSON in the report's
 * "defaultparamext" field. Periods are "yyyy-N" in the cycle of reportPeriodType.
 */
public class ReportWritingParam {

    private ReportWritingDataSourceTypeEnum dataSrcType;

    /**
     * When this is null, reportPeriods throws before the bounds are looked at.
     */
    private ReportItemGetDataCycle reportPeriodType;

    private String startPeriod;

    private String endPeriod;

    private String acctSysNumber;

    private String acctSysName;

    private String acctOrgNumber;

    private String acctOrgName;

    private String acctPolicyNumber;

    private String acctPolicyName;

    public ReportWritingParam() {
    }

    /**
     * The report periods from startPeriod to endPeriod in the report cycle. A missing bound takes
     * the other one, so a single period may be given either way.
     */
    public List<String> reportPeriods() {
        if (reportPeriodType == null) {
            throw new KDBizException("报告期间类型未设置");
        }
        // Example: start "2024-3" with a blank end gives ["2024-3"].
        String start = StringUtils.isNotBlank(startPeriod) ? startPeriod : endPeriod;
        String end = StringUtils.isNotBlank(endPeriod) ? endPeriod : startPeriod;
        // Both bounds blank raises a KDBizException.
        if (StringUtils.isBlank(start)) {
            throw new KDBizException("报告期间未设置");
        }
        // Reversed bounds are swapped, so "2024-4".."2024-2" gives 2024-2, 2024-3, 2024-4; a
        // malformed or out-of-range period throws a NumberFormatException or
        // IllegalArgumentException, not a KDBizException.
        return reportPeriodType.periodsBetween(start, end);
    }

    public ReportWritingDataSourceTypeEnum getDataSrcType() {
        return dataSrcType;
    }

    public void setDataSrcType(ReportWritingDataSourceTypeEnum dataSrcType) {
        this.dataSrcType = dataSrcType;
    }

    public ReportItemGetDataCycle getReportPeriodType() {
        return reportPeriodType;
    }

    public void setReportPeriodType(ReportItemGetDataCycle reportPeriodType) {
        this.reportPeriodType = reportPeriodType;
    }

    public String getStartPeriod() {
        return startPeriod;
    }

    public void setStartPeriod(String startPeriod) {
        this.startPeriod = startPeriod;
    }

    public String getEndPeriod() {
        return endPeriod;
    }

    public void setEndPeriod(String endPeriod) {
        this.endPeriod = endPeriod;
    }

    public String getAcctSysNumber() {
        return acctSysNumber;
    }

    public void setAcctSysNumber(String acctSysNumber) {
        this.acctSysNumber = acctSysNumber;
    }

    public String getAcctSysName() {
        return acctSysName;
    }

    public void setAcctSysName(String acctSysName) {
        this.acctSysName = acctSysName;
    }

    public String getAcctOrgNumber() {
        return acctOrgNumber;
    }

    public void setAcctOrgNumber(String acctOrgNumber) {
        this.acctOrgNumber = acctOrgNumber;
    }

    public String getAcctOrgName() {
        return acctOrgName;
    }

    public void setAcctOrgName(String acctOrgName) {
        this.acctOrgName = acctOrgName;
    }

    public String getAcctPolicyNumber() {
        return acctPolicyNumber;
    }

    public void setAcctPolicyNumber(String acctPolicyNumber) {
        this.acctPolicyNumber = acctPolicyNumber;
    }

    public String getAcctPolicyName() {
        return acctPolicyName;
    }

    public void setAcctPolicyName(String acctPolicyName) {
        this.acctPolicyName = acctPolicyName;
    }
}
