package kd.laver.dfa.erp.business.fireportfactory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.laver.dfa.erp.common.enums.ReportStatus;

/**
 * Report records of the report factory: loading and status changes.
 */
public interface FrfReportService {

    /**
     * ORM entity of the report record.
     */
    String REPORT_ENTITY = "dfa_frf_report";

    /**
     * The report with the given id; throws when there is none.
     */
    DynamicObject getReport(Long reportId);

    /**
     * Sets the status and saves the report together with the other fields set on it.
     */
    void updateReportStatus(DynamicObject report, ReportStatus status);

    void updateReportStatusToSuccess(DynamicObject report);

    void updateReportStatusToFailure(DynamicObject report);
}
