package kd.laver.dfa.is.fin.document.dao;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.laver.dfa.common.utils.StockCodeUtils;

/**
 * Directory (chapter list) of stored financial report documents, entity dfa_fin_rpt_doc_chapter,
 * one row per chapter: stockcode, reportdate ("yyyy-MM-dd", as in dfa_fin_rpt_document), seq
 * (order in the document), level (1 = top chapter, 2 = its section, ...), number (chapter key,
 * unique in the document), title, content (the chapter's own text, without its sections).
 */
public class FinRptDocDirectoryDAO {

    public static final String ENTITY = "dfa_fin_rpt_doc_chapter";

    /**
     * The chapters of the document in document order (id, seq, level, number, title).
     */
    public List<DynamicObject> loadDirectory(String stockCode, String reportDate) {
        if (stockCode == null || reportDate == null) {
            return new ArrayList<>();
        }
        QFilter filter = new QFilter("stockcode", "=", StockCodeUtils.reverseHkStockCodeConvert(stockCode)).and(new QFilter("reportdate", "=", reportDate));
        return new ArrayList<>(QueryServiceHelper.query(ENTITY, "id,seq,level,number,title",
                new QFilter[]{filter}, "seq"));
    }
}
