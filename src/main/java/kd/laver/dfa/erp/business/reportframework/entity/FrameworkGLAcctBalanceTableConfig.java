package kd.laver.dfa.erp.business.reportframework.entity;

import java.util.List;

import kd.bos.util.CollectionUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * GL account-balance part of a section's data source: the account table, the account views, and
 * the extra period ranges to compare with (previous ranges "pop", same range of earlier years
 * "yoy").
 */
public class FrameworkGLAcctBalanceTableConfig {

    private String acctTableNumber;

    private boolean popSelected;

    private int popPeriodNum;

    private boolean yoySelected;

    private int yoyPeriodNum;

    private List<AccountViewConfig> accountViewConfigList;

    public FrameworkGLAcctBalanceTableConfig() {
    }

    public boolean hasConfigured() {
        return StringUtils.isNotBlank(acctTableNumber) && CollectionUtils.isNotEmpty(accountViewConfigList);
    }

    public String getAcctTableNumber() {
        return acctTableNumber;
    }

    public void setAcctTableNumber(String acctTableNumber) {
        this.acctTableNumber = acctTableNumber;
    }

    public boolean isPopSelected() {
        return popSelected;
    }

    public void setPopSelected(boolean popSelected) {
        this.popSelected = popSelected;
    }

    public int getPopPeriodNum() {
        return popPeriodNum;
    }

    public void setPopPeriodNum(int popPeriodNum) {
        this.popPeriodNum = popPeriodNum;
    }

    public boolean isYoySelected() {
        return yoySelected;
    }

    public void setYoySelected(boolean yoySelected) {
        this.yoySelected = yoySelected;
    }

    public int getYoyPeriodNum() {
        return yoyPeriodNum;
    }

    public void setYoyPeriodNum(int yoyPeriodNum) {
        this.yoyPeriodNum = yoyPeriodNum;
    }

    public List<AccountViewConfig> getAccountViewConfigList() {
        return accountViewConfigList;
    }

    public void setAccountViewConfigList(List<AccountViewConfig> accountViewConfigList) {
        this.accountViewConfigList = accountViewConfigList;
    }

    /**
     * A set of accounts (empty means every account of the table) and the amount columns wanted,
     * as AmountTypeEnum codes or names.
     */
    public static class AccountViewConfig {

        private List<String> accountNumbers;

        private List<String> amountTypes;

        public AccountViewConfig() {
        }

        public List<String> getAccountNumbers() {
            return accountNumbers;
        }

        public void setAccountNumbers(List<String> accountNumbers) {
            this.accountNumbers = accountNumbers;
        }

        public List<String> getAmountTypes() {
            return amountTypes;
        }

        public void setAmountTypes(List<String> amountTypes) {
            this.amountTypes = amountTypes;
        }
    }
}
