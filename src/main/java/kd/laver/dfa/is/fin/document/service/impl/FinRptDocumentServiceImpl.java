/*
 * Reads report documents and the text of their chapters. findDocument and listDocuments query the
 * document entity after normalizing the stock code. loadChapterContents reads the chapter entity
 * shared with FinRptDocDirectoryDAO for the same stock and date. isshow is only selected, never
 * filtered on, so rows with isshow false are still returned.
 */
package kd.laver.dfa.is.fin.document.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.laver.dfa.common.utils.StockCodeUtils;
import kd.laver.dfa.is.fin.document.dao.FinRptDocDirectoryDAO;
import kd.laver.dfa.is.fin.document.service.FinRptDocumentService;

/**
 * Reads the report documents from entity dfa_fin_rpt_document, one row per disclosed report:
 * stockcode, reportdate ("yyyy-MM-dd", the end of the period the report covers), title, isshow
 * (whether the report is offered to users; a missing value counts as true). Chapter texts come
 * from the chapter entity of FinRptDocDirectoryDAO.
 */
public class FinRptDocumentServiceImpl implements FinRptDocumentService {

    public static final String ENTITY = "dfa_fin_rpt_document";
    private static final String FIELDS = "id,stockcode,reportdate,title,isshow";

    @Override
    public DynamicObject findDocument(String stockCode, String reportDate) {
        if (stockCode == null || reportDate == null) {
            return null;
        }
        // Matches a single exact report date. A date in any format other than "yyyy-MM-dd" finds
        // nothing.
        QFilter filter = new QFilter("stockcode", "=", StockCodeUtils.reverseHkStockCodeConvert(stockCode)).and(new QFilter("reportdate", "=", reportDate));
        return QueryServiceHelper.queryOne(ENTITY, FIELDS, new QFilter[]{filter});
    }

    @Override
    public List<DynamicObject> listDocuments(Collection<String> stockCodes) {
        if (stockCodes == null) {
            return new ArrayList<>();
        }
        // Null codes are dropped. If nothing remains, an empty mutable list is returned with no
        // query run.
        List<String> codes = stockCodes.stream().filter(Objects::nonNull).map(StockCodeUtils::reverseHkStockCodeConvert)
                .collect(Collectors.toList());
        if (codes.isEmpty()) {
            return new ArrayList<>();
        }
        // Report dates are "yyyy-MM-dd" text, so descending string order is also date order; for
        // example "2023-12-31" comes before "2023-06-30".
        return new ArrayList<>(QueryServiceHelper.query(ENTITY, FIELDS,
                new QFilter[]{new QFilter("stockcode", "in", codes)}, "reportdate desc"));
    }

    @Override
    public Map<Long, String> loadChapterContents(String stockCode, String reportDate, Collection<Long> chapterIds) {
        Map<Long, String> contents = new HashMap<>();
        if (stockCode == null || reportDate == null || chapterIds == null || chapterIds.isEmpty()) {
            return contents;
        }
        // Turning the ids into a set collapses duplicates and makes the per-row check a
        // constant-time lookup.
        Set<Long> wanted = new HashSet<>(chapterIds);
        QFilter filter = new QFilter("stockcode", "=", StockCodeUtils.reverseHkStockCodeConvert(stockCode)).and(new QFilter("reportdate", "=", reportDate));
        // Loads every chapter of the document, then keeps only the requested ids in memory. A
        // requested id that is not in this document gets no entry in the map.
        for (DynamicObject row : QueryServiceHelper.query(FinRptDocDirectoryDAO.ENTITY, "id,content", new QFilter[]{filter})) {
            long id = row.getLong("id");
            if (wanted.contains(id)) {
                String content = row.getString("content");
                // A chapter with no text maps to "", so callers never get a null value for an id
                // that was found.
                contents.put(id, content == null ? "" : content);
            }
        }
        return contents;
    }
}
