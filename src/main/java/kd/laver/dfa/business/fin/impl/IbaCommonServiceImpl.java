/*
 * Turns the report documents listed for the given stock codes into ReportDateVO rows, one per
 * document in the order the service returns them.
 */
package kd.laver.dfa.business.fin.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.laver.dfa.business.entity.vo.ReportDateVO;
import kd.laver.dfa.business.fin.IbaCommonService;
import kd.laver.dfa.common.entity.CodeName;
import kd.laver.dfa.is.fin.document.service.FinRptDocumentService;
import kd.laver.dfa.is.fin.document.service.impl.FinRptDocumentServiceImpl;

/**
 * Report periods come from the disclosed report documents.
 */
public class IbaCommonServiceImpl implements IbaCommonService {

    private final FinRptDocumentService finRptDocumentService = new FinRptDocumentServiceImpl();

    @Override
    public List<ReportDateVO> getReportDate(List<CodeName> stocks) {
        List<ReportDateVO> result = new ArrayList<>();
        // Null or empty input returns an empty mutable list without calling the document service.
        if (stocks == null || stocks.isEmpty()) {
            return result;
        }
        // Null entries and null codes are dropped before the query.
        List<String> codes = stocks.stream().filter(Objects::nonNull).map(CodeName::getCode)
                .filter(Objects::nonNull).collect(Collectors.toList());
        for (DynamicObject document : finRptDocumentService.listDocuments(codes)) {
            ReportDateVO vo = new ReportDateVO();
            vo.setPeriodCode(document.getString("reportdate"));
            // A document without an "isshow" value counts as shown. Otherwise the stored boolean
            // is used.
            vo.setIsShow(document.get("isshow") == null || document.getBoolean("isshow"));
            result.add(vo);
        }
        return result;
    }
}
