package kd.laver.dfa.erp.common.dto;

import kd.laver.dfa.erp.business.reportframework.entity.FrameworkConverter;

/**
 * Stored framework of a report, JSON of the report's "analysisframemd_tag" field.
 */
public class RptFrameInfo {

    private FrameworkConverter.FrameworkOutline rptFramework;

    public RptFrameInfo() {
    }

    public FrameworkConverter.FrameworkOutline getRptFramework() {
        return rptFramework;
    }

    public void setRptFramework(FrameworkConverter.FrameworkOutline rptFramework) {
        this.rptFramework = rptFramework;
    }
}
