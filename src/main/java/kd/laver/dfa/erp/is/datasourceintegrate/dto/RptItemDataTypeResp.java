package kd.laver.dfa.erp.is.datasourceintegrate.dto;

/**
 * An item data type of a report template: "001" (or "1") 年初数, "002" 期末数, "003" 本期发生,
 * "004" 本年累计数.
 */
public class RptItemDataTypeResp {

    private String itemDataTypeNumber;

    public RptItemDataTypeResp() {
    }

    public String getItemDataTypeNumber() {
        return itemDataTypeNumber;
    }

    public void setItemDataTypeNumber(String itemDataTypeNumber) {
        this.itemDataTypeNumber = itemDataTypeNumber;
    }
}
