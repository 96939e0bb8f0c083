package kd.laver.dfa.is.report.enums;

/**
 * Market of a listed company. The value is the code kept in the company data ("A", "H", "US"),
 * the country tag is printed before the stock code on report covers.
 */
public enum StockType {
    A_SHARES("A", "CN"),
    H_SHARES("H", "HK"),
    US_SHARES("US", "US");

    private final String value;
    private final String countryTag;

    StockType(String value, String countryTag) {
        this.value = value;
        this.countryTag = countryTag;
    }

    public String getCountryTag() {
        return countryTag;
    }

    /**
     * The type with the given code (case is ignored), or null when the code is unknown.
     */
    public static StockType getByValue(String value) {
        if (value == null) {
            return null;
        }
        for (StockType type : values()) {
            if (type.value.equalsIgnoreCase(value.trim())) {
                return type;
            }
        }
        return null;
    }
}
