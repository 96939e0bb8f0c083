/*
 * Immutable metric definition set once by the constructor. FiRptItemOpenServiceImpl builds it from
 * a metric row, and its number keys the metric values in quota queries.
 */
package kd.laver.dfa.is.report.pojo.model.item;

/**
 * Definition of a financial metric (a row of global_stock_metric).
 */
public class FiRptItem {

    private final String number;
    private final String name;
    private final String unit;

    public FiRptItem(String number, String name, String unit) {
        this.number = number;
        this.name = name;
        this.unit = unit;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getUnit() {
        return unit;
    }
}
