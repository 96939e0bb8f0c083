package kd.laver.dfa.erp.business.reportframework;

import kd.laver.dfa.erp.business.reportframework.entity.FrameworkMetricConfig;
import kd.laver.dfa.erp.common.dto.ParagraphMetricsResultDTO;
import kd.laver.dfa.erp.common.dto.ReportWritingParam;

/**
 * Financial metrics of a report section, read from the ERP data source.
 */
public interface ParagraphFiMetricsService {

    /**
     * Metric values of the report organisation and of the configured peers for the report
     * periods, plus the configured industry's statistics. Never null.
     */
    ParagraphMetricsResultDTO queryParagraphData(FrameworkMetricConfig config, ReportWritingParam param);
}
