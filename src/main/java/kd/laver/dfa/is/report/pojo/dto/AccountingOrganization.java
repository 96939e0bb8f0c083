package kd.laver.dfa.is.report.pojo.dto;

/**
 * Accounting organisation (核算组织) of an accounting result.
 */
public class AccountingOrganization {

    private String number;

    private String name;

    public AccountingOrganization() {
    }

    public AccountingOrganization(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
