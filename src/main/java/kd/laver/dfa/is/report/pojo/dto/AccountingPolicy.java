package kd.laver.dfa.is.report.pojo.dto;

/**
 * Accounting policy (会计政策) of an accounting result.
 */
public class AccountingPolicy {

    private String number;

    private String name;

    public AccountingPolicy() {
    }

    public AccountingPolicy(String number, String name) {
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
