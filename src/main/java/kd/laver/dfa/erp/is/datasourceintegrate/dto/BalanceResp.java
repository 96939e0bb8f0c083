/*
 * Holds one GL account's balance figures and turns them into table cells for export. headers and
 * asDataRow walk AmountTypeEnum.values() through the same filter on the caller's set, so two calls
 * with the same set give lists that line up column for column. amountOf maps each type to its
 * field, and a missing account text or amount becomes an empty cell, so a row never holds null.
 */
package kd.laver.dfa.erp.is.datasourceintegrate.dto;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.laver.dfa.erp.common.enums.AmountTypeEnum;

/**
 * Balance of one GL account over a range of accounting periods ("yyyyMM"), amounts in yuan.
 * Columns always follow the order of AmountTypeEnum, whatever the order of the given set.
 */
public class BalanceResp {

    private String accountNumber;

    private String accountName;

    /**
     * The period range is kept only for callers; neither headers nor asDataRow prints it.
     */
    private String startPeriodNumber;

    private String endPeriodNumber;

    /**
     * Each amount field maps to one AmountTypeEnum constant through amountOf, and a null amount
     * prints as an empty cell.
     */
    private BigDecimal beginBalance;

    private BigDecimal debitAmount;

    private BigDecimal creditAmount;

    private BigDecimal yearDebitAmount;

    private BigDecimal yearCreditAmount;

    private BigDecimal endBalance;

    public BalanceResp() {
    }

    /**
     * Header row: account code, account name, then one column per selected amount type.
     */
    public List<String> headers(Set<AmountTypeEnum> amountTypes) {
        // amountTypes must be non-null because contains is called on it. An empty set gives just
        // the two account columns.
        List<String> headers = new ArrayList<>();
        headers.add("科目编码");
        headers.add("科目名称");
        for (AmountTypeEnum type : AmountTypeEnum.values()) {
            if (amountTypes.contains(type)) {
                // The header is the type's name with a yuan unit suffix, matching the two-decimal
                // amounts asDataRow writes.
                headers.add(type.getName() + "(元)");
            }
        }
        return headers;
    }

    /**
     * Data row matching headers(amountTypes).
     */
    public List<String> asDataRow(Set<AmountTypeEnum> amountTypes) {
        List<String> row = new ArrayList<>();
        row.add(accountNumber == null ? "" : accountNumber);
        row.add(accountName == null ? "" : accountName);
        for (AmountTypeEnum type : AmountTypeEnum.values()) {
            if (amountTypes.contains(type)) {
                BigDecimal amount = amountOf(type);
                // HALF_UP rounds a 5 away from zero, so 1234.565 becomes "1234.57" and -0.005
                // becomes "-0.01". toPlainString writes digits without exponent notation.
                row.add(amount == null ? "" : amount.setScale(2, RoundingMode.HALF_UP).toPlainString());
            }
        }
        return row;
    }

    /**
     * A constant with no case here falls to default and returns null, which asDataRow shows as an
     * empty cell. A new AmountTypeEnum value needs its own case and field here.
     */
    private BigDecimal amountOf(AmountTypeEnum type) {
        switch (type) {
            case BEGIN_BALANCE:
                return beginBalance;
            case DEBIT:
                return debitAmount;
            case CREDIT:
                return creditAmount;
            case YEAR_DEBIT:
                return yearDebitAmount;
            case YEAR_CREDIT:
                return yearCreditAmount;
            case END_BALANCE:
                return endBalance;
            default:
                return null;
        }
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getStartPeriodNumber() {
        return startPeriodNumber;
    }

    public void setStartPeriodNumber(String startPeriodNumber) {
        this.startPeriodNumber = startPeriodNumber;
    }

    public String getEndPeriodNumber() {
        return endPeriodNumber;
    }

    public void setEndPeriodNumber(String endPeriodNumber) {
        this.endPeriodNumber = endPeriodNumber;
    }

    public void setBeginBalance(BigDecimal beginBalance) {
        this.beginBalance = beginBalance;
    }

    public void setDebitAmount(BigDecimal debitAmount) {
        this.debitAmount = debitAmount;
    }

    public void setCreditAmount(BigDecimal creditAmount) {
        this.creditAmount = creditAmount;
    }

    public void setYearDebitAmount(BigDecimal yearDebitAmount) {
        this.yearDebitAmount = yearDebitAmount;
    }

    public void setYearCreditAmount(BigDecimal yearCreditAmount) {
        this.yearCreditAmount = yearCreditAmount;
    }

    public void setEndBalance(BigDecimal endBalance) {
        this.endBalance = endBalance;
    }
}
