/*
 * Groups one company's metric values by period, tagged as the analysed company or a peer. There is
 * no setter for the period list, so it is filled through getData().
 */
package kd.laver.dfa.is.report.pojo.model.quota;

import java.util.ArrayList;
import java.util.List;

import kd.laver.dfa.is.report.enums.FiCompanyTypeEnum;

/**
 * All metric values of one company, grouped by period.
 */
public class FiCompanyQuotaValue {

    private FiCompanyTypeEnum companyType;

    private String companyName;

    private List<FiReportValue> data = new ArrayList<>();

    public FiCompanyQuotaValue() {
    }

    public FiCompanyTypeEnum getCompanyType() {
        return companyType;
    }

    public void setCompanyType(FiCompanyTypeEnum companyType) {
        this.companyType = companyType;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    /**
     * Returns the live list, never null, so adding to it changes this object.
     */
    public List<FiReportValue> getData() {
        return data;
    }
}
