package kd.laver.dfa.is.report.pojo.dto;

/**
 * Accounting system (核算体系) of an accounting result.
 */
public class AccountingSystem {

    private String number;

    private String name;

    public AccountingSystem() {
    }

    public AccountingSystem(String number, String name) {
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
