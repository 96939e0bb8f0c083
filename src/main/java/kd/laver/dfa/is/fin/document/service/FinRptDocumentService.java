package kd.laver.dfa.is.fin.document.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stored financial report documents of listed companies and the text of their chapters.
 */
public interface FinRptDocumentService {

    /**
     * The document of the stock for the report date ("yyyy-MM-dd"), or null.
     */
    DynamicObject findDocument(String stockCode, String reportDate);

    /**
     * The documents of the stocks, newest report date first.
     */
    List<DynamicObject> listDocuments(Collection<String> stockCodes);

    /**
     * Chapter id -> chapter text for the given chapters of the document.
     */
    Map<Long, String> loadChapterContents(String stockCode, String reportDate, Collection<Long> chapterIds);
}
