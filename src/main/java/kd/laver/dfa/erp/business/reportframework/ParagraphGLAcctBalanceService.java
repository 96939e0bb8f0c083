package kd.laver.dfa.erp.business.reportframework;

import java.util.List;

import kd.laver.dfa.erp.business.reportframework.entity.FrameworkGLAcctBalanceTableConfig;
import kd.laver.dfa.erp.common.dto.ReportWritingParam;
import kd.laver.dfa.erp.is.datasourceintegrate.dto.BalanceResp;

/**
 * GL account balances of a report section, read from the ERP data source.
 */
public interface ParagraphGLAcctBalanceService {

    /**
     * One balance per account and period range: the report range, then the configured
     * period-over-period and year-over-year ranges.
     */
    List<BalanceResp> queryParagraphData(FrameworkGLAcctBalanceTableConfig config, ReportWritingParam param);
}
