/*
 * Loads report records and saves status changes. A status update reloads the stored record, copies
 * onto it every value of the caller's object except the content fields, sets the status on both
 * objects and saves the reloaded one. This keeps content written meanwhile by
 * FIReportFactoryService.
 */
package kd.laver.dfa.erp.business.fireportfactory.impl;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.laver.dfa.erp.business.fireportfactory.FIReportFactoryService;
import kd.laver.dfa.erp.business.fireportfactory.FrfReportService;
import kd.laver.dfa.erp.common.enums.ReportStatus;

/**
 * Report records are rows of dfa_frf_report(id, reportid, filename, status, chatsessionid,
 * analysisframemd_tag, defaultparamext, filepaths_tag, reportcontent, contentlang); reportid holds
 * the same value as id. Stateless.
 */
public class FrfReportServiceImpl implements FrfReportService {

    private static final Log log = LogFactory.getLog(FrfReportServiceImpl.class);

    /**
     * Written only by FIReportFactoryService, so a report object loaded before the content was
     * saved never overwrites it.
     */
    private static final Set<String> CONTENT_FIELDS = Set.of(FIReportFactoryService.CONTENT_FIELD,
            FIReportFactoryService.CONTENT_LANG_FIELD);

    @Override
    public DynamicObject getReport(Long reportId) {
        // A null id skips the load and fails with the same not-found exception as an unknown id.
        DynamicObject report = reportId == null ? null : BusinessDataServiceHelper.loadSingle(reportId, REPORT_ENTITY);
        if (report == null) {
            throw new KDBizException("报告不存在: " + reportId);
        }
        return report;
    }

    @Override
    public void updateReportStatus(DynamicObject report, ReportStatus status) {
        // The fresh copy carries content saved after the caller loaded its object; a report
        // deleted in between fails here.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(report.getPkValue(), REPORT_ENTITY);
        if (stored == null) {
            throw new KDBizException("报告不存在: " + report.getPkValue());
        }
        // Every other field set on the caller's object is carried over, including any status
        // value; status is then overwritten below.
        for (Map.Entry<String, Object> entry : report.getValues().entrySet()) {
            if (!CONTENT_FIELDS.contains(entry.getKey())) {
                stored.set(entry.getKey(), entry.getValue());
            }
        }
        stored.set("status", status.name());
        // The caller's object gets the new status too, so it matches what was saved without a
        // reload.
        report.set("status", status.name());
        SaveServiceHelper.save(new DynamicObject[]{stored});
        log.info("report {} status -> {}", report.getPkValue(), status.name());
    }

    @Override
    public void updateReportStatusToSuccess(DynamicObject report) {
        updateReportStatus(report, ReportStatus.SUCCESS);
    }

    @Override
    public void updateReportStatusToFailure(DynamicObject report) {
        updateReportStatus(report, ReportStatus.FAILURE);
    }
}
