/*
 * Pairs a standard report config with its rows per period; both are set only in the constructor
 * and have no setters.
 */
package kd.laver.dfa.erp.common.dto;

import java.util.ArrayList;
import java.util.List;

import kd.laver.dfa.erp.business.reportframework.entity.FrameworkReportTableConfig;
import kd.laver.dfa.is.report.pojo.dto.PeriodReportItemResultDTO;

/**
 * A configured standard report with its rows per period.
 */
public class FiStdRptItemDataDTOWrapper {

    private FrameworkReportTableConfig.StandardRptConfig standardRptConfig;

    /**
     * The constructor always replaces this initial empty list, so a null argument leaves the field
     * null.
     */
    private List<PeriodReportItemResultDTO> periodReportItemResults = new ArrayList<>();

    public FiStdRptItemDataDTOWrapper(FrameworkReportTableConfig.StandardRptConfig standardRptConfig,
                                      List<PeriodReportItemResultDTO> periodReportItemResults) {
        this.standardRptConfig = standardRptConfig;
        this.periodReportItemResults = periodReportItemResults;
    }

    public FrameworkReportTableConfig.StandardRptConfig getStandardRptConfig() {
        return standardRptConfig;
    }

    /**
     * Returns the held list itself, so changes made by callers show in this wrapper.
     */
    public List<PeriodReportItemResultDTO> getPeriodReportItemResults() {
        return periodReportItemResults;
    }
}
