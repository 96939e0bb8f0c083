/*
 * Holds a report date and a show flag that is never null: the flag starts false, and setIsShow
 * turns null into false.
 */
package kd.laver.dfa.business.entity.vo;

/**
 * A report period of a stock.
 */
public class ReportDateVO {

    /**
     * Report date "yyyy-MM-dd".
     */
    private String periodCode;
    private Boolean isShow = Boolean.FALSE;

    public String getPeriodCode() {
        return periodCode;
    }

    public void setPeriodCode(String periodCode) {
        this.periodCode = periodCode;
    }

    public Boolean getIsShow() {
        return isShow;
    }

    public void setIsShow(Boolean isShow) {
        this.isShow = isShow == null ? Boolean.FALSE : isShow;
    }
}
