/*
 * Collects separate pass/fail flags for content, indicators and icons along with a list of error
 * messages. Every flag starts false, so isFullyValid stays false until all three are set true.
 * Errors are appended through addError and never change the flags.
 */
package kd.laver.dfa.agent.agents.reportgenhtml.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 验证结果类
 * 用于表示内容、指标和图标的验证结果
 */
public class ValidationResult {
    private boolean contentValid;
    private boolean indicatorsValid;
    private boolean iconsValid;
    /**
     * Starts as an empty list so addError and toString work without calling a setter first;
     * replacing it with null makes both throw NullPointerException.
     */
    private List<String> errors = new ArrayList<>();

    public boolean isFullyValid() {
        return contentValid && indicatorsValid && iconsValid;
    }

    public void addError(String error) {
        this.errors.add(error);
    }

    // Getters and Setters
    public boolean isContentValid() { return contentValid; }
    public void setContentValid(boolean contentValid) { this.contentValid = contentValid; }

    public boolean isIndicatorsValid() { return indicatorsValid; }
    public void setIndicatorsValid(boolean indicatorsValid) { this.indicatorsValid = indicatorsValid; }

    public boolean isIconsValid() { return iconsValid; }
    public void setIconsValid(boolean iconsValid) { this.iconsValid = iconsValid; }

    public List<String> getErrors() { return errors; }
    /**
     * Swaps the list reference instead of merging, so errors added earlier are dropped.
     */
    public void setErrors(List<String> errors) { this.errors = errors; }

    @Override
    public String toString() {
        return "ValidationResult{" +
                "contentValid=" + contentValid +
                ", indicatorsValid=" + indicatorsValid +
                ", iconsValid=" + iconsValid +
                ", errorsCount=" + errors.size() +
                '}';
    }
}
