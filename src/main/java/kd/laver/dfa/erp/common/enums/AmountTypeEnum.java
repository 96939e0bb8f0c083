package kd.laver.dfa.erp.common.enums;

/**
 * Amount columns of a GL account balance table. The constant order is the column order.
 */
public enum AmountTypeEnum {
    BEGIN_BALANCE("beginbalance", "期初余额"),
    DEBIT("debit", "本期借方"),
    CREDIT("credit", "本期贷方"),
    YEAR_DEBIT("yeardebit", "本年累计借方"),
    YEAR_CREDIT("yearcredit", "本年累计贷方"),
    END_BALANCE("endbalance", "期末余额");

    private final String code;

    private final String name;

    AmountTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The type for a code ("beginbalance") or a constant name ("BEGIN_BALANCE"), case ignored;
     * null when unknown.
     */
    public static AmountTypeEnum getAmountTypeEnum(String code) {
        if (code == null) {
            return null;
        }
        String key = code.trim();
        for (AmountTypeEnum type : values()) {
            if (type.code.equalsIgnoreCase(key) || type.name().equalsIgnoreCase(key)) {
                return type;
            }
        }
        return null;
    }
}
