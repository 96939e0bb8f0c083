/*
 * Immutable once constructed: a display name, the value and its unit. A null value marks a missing
 * metric, not zero.
 */
package kd.laver.dfa.is.report.pojo.model.quota;

import java.math.BigDecimal;

/**
 * One metric value; a null value means no data.
 */
public class FiQuotaDetailsValue {

    private String showName;

    private BigDecimal value;

    private String unit;

    public FiQuotaDetailsValue(String showName, BigDecimal value, String unit) {
        this.showName = showName;
        this.value = value;
        this.unit = unit;
    }

    public String getShowName() {
        return showName;
    }

    public BigDecimal getValue() {
        return value;
    }

    public String getUnit() {
        return unit;
    }
}
