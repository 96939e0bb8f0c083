package kd.laver.dfa.business.fin;

import java.util.List;

import kd.laver.dfa.business.entity.vo.ReportDateVO;
import kd.laver.dfa.common.entity.CodeName;

/**
 * Common queries on listed companies' reports.
 */
public interface IbaCommonService {

    /**
     * The report periods of the stocks (code of each CodeName), newest first.
     */
    List<ReportDateVO> getReportDate(List<CodeName> stocks);
}
