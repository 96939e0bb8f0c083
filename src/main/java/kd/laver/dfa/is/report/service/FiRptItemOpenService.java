package kd.laver.dfa.is.report.service;

import java.util.List;

import kd.laver.dfa.is.report.pojo.model.item.FiRptItem;

/**
 * Definitions of the financial metrics.
 */
public interface FiRptItemOpenService {

    /**
     * The metrics with the given numbers (null entries are ignored), in number order.
     */
    List<FiRptItem> getLLMItems(List<String> metricNumbers);

    /**
     * The metrics used by an analysis ability or data set (e.g. "盈利能力分析", "季报指标"), in number
     * order.
     */
    List<FiRptItem> getAbilityItems(String abilityName);
}
