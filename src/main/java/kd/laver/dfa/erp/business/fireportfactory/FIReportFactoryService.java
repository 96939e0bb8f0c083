package kd.laver.dfa.erp.business.fireportfactory;

import kd.laver.dfa.erp.common.enums.TextLang;

/**
 * Generated content of report-factory reports.
 */
public interface FIReportFactoryService {

    /**
     * Field of the report record holding the generated markdown document.
     */
    String CONTENT_FIELD = "reportcontent";

    /**
     * Field of the report record holding the TextLang name of the stored content.
     */
    String CONTENT_LANG_FIELD = "contentlang";

    /**
     * Stores the report's markdown content in the given language. With append false the stored
     * content is replaced; with append true the text is added to content of the same language.
     */
    void updateReportContentExt(String content, long reportId, TextLang lang, boolean append);
}
