package kd.laver.dfa.common.enums;

/**
 * Value types of a standard report item. The description is the column header of the value,
 * which is shown in ten thousand yuan.
 */
public enum StandardRptItemDataType {

    BEGINNING_BALANCE("年初数(万元)"),
    ENDING_BALANCE("期末数(万元)"),
    CURRENT_PERIOD_AMOUNT("本期发生(万元)"),
    YEAR_TO_DATE_AMOUNT("本年累计数(万元)");

    private final String description;

    StandardRptItemDataType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
