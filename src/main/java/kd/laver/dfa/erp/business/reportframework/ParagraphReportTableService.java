package kd.laver.dfa.erp.business.reportframework;

import java.util.List;

import kd.laver.dfa.erp.business.reportframework.entity.FrameworkReportTableConfig;
import kd.laver.dfa.erp.common.dto.FiRptItemDataDTOWrapper;
import kd.laver.dfa.erp.common.dto.FiStdRptItemDataDTOWrapper;
import kd.laver.dfa.erp.common.dto.ReportWritingParam;

/**
 * Financial-statement rows of a report section, read from the ERP data source.
 */
public interface ParagraphReportTableService {

    /**
     * One wrapper per configured template schema, holding its rows per accounting result and
     * period. Amounts are raw yuan strings.
     */
    List<FiRptItemDataDTOWrapper> queryParagraphData(FrameworkReportTableConfig config, ReportWritingParam param);

    /**
     * One wrapper per configured standard report, holding its rows per period.
     */
    List<FiStdRptItemDataDTOWrapper> queryParagraphDataFromStdRpt(FrameworkReportTableConfig config, ReportWritingParam param);
}
