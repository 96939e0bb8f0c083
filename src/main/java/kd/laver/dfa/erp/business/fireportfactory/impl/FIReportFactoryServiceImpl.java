/*
 * Writes a report's generated markdown and its language into the loaded report record and saves it
 * at once. The stored text is replaced, or, when asked, extended if it is stored in the same
 * language.
 */
package kd.laver.dfa.erp.business.fireportfactory.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.laver.dfa.erp.business.fireportfactory.FIReportFactoryService;
import kd.laver.dfa.erp.business.fireportfactory.FrfReportService;
import kd.laver.dfa.erp.common.enums.TextLang;

/**
 * Keeps the generated content in the report record (dfa_frf_report, fields reportcontent and
 * contentlang). Stateless.
 */
public class FIReportFactoryServiceImpl implements FIReportFactoryService {

    private static final Log log = LogFactory.getLog(FIReportFactoryServiceImpl.class);

    @Override
    public void updateReportContentExt(String content, long reportId, TextLang lang, boolean append) {
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, FrfReportService.REPORT_ENTITY);
        if (report == null) {
            throw new KDBizException("报告不存在: " + reportId);
        }
        // A null language is stored as ZH and null content as empty text, so both fields are
        // always written.
        TextLang textLang = lang == null ? TextLang.ZH : lang;
        String text = content == null ? "" : content;
        // Appending joins text only when the stored language name matches; otherwise the old text
        // is dropped. For example, stored ZH "abc" plus an append of "x" in another language
        // leaves just "x" under that language.
        if (append && textLang.name().equals(report.getString(CONTENT_LANG_FIELD))) {
            String old = report.getString(CONTENT_FIELD);
            text = (old == null ? "" : old) + text;
        }
        report.set(CONTENT_FIELD, text);
        report.set(CONTENT_LANG_FIELD, textLang.name());
        SaveServiceHelper.save(new DynamicObject[]{report});
        log.info("report {} content saved, lang {}, length {}", reportId, textLang.name(), text.length());
    }
}
