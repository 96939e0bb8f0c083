/*
 * Builds the inputs of a financial report analysis for one or two listed companies.
 * fetchStockReportData checks that the company and its report exist, then walks the report's
 * directory rows to build an indented text outline and a title-to-number map, which it returns
 * with the company fields in a StockReportInfo. getIntersectionReportDate picks, among the second
 * stock's report dates, the one whose fiscal period best overlaps the first stock's period, using
 * period() for date ranges and kind() for the report type. The two note builders assemble
 * numbered, localized lines through load(), and currency() supplies a placeholder for a blank
 * currency.
 */
package kd.laver.dfa.business.fireport;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.business.entity.fireportanalysis.StockReportInfo;
import kd.laver.dfa.common.request.ResManagerCustom;
import kd.laver.dfa.common.utils.Pair;
import kd.laver.dfa.is.fin.data.entity.IpoCompanyInfo;
import kd.laver.dfa.is.fin.data.service.ListedCompanyService;
import kd.laver.dfa.is.fin.data.service.impl.ListedCompanyServiceImpl;
import kd.laver.dfa.is.fin.document.dao.FinRptDocDirectoryDAO;
import kd.laver.dfa.is.fin.document.service.FinRptDocumentService;
import kd.laver.dfa.is.fin.document.service.impl.FinRptDocumentServiceImpl;
import kd.laver.dfa.is.report.service.FiQuotaOpenService;
import kd.laver.dfa.is.report.service.impl.FiQuotaOpenServiceImpl;
import kd.laver.dfa.is.report.utils.ReportPeriodUtils;

/**
 * Builds the analysis frame of a report: company data, report directory, matching report periods
 * of two companies and the data description notes.
 */
public class AnalyFrameService {

    private static final Log log = LogFactory.getLog(AnalyFrameService.class);
    /**
     * Resource system type passed with every localized text that load() fetches.
     */
    private static final String SYSTEM_TYPE = "laver-dfa-service";
    /**
     * One indent per directory level below the top level.
     */
    private static final String INDENT = "  ";

    private final ListedCompanyService listedCompanyService = new ListedCompanyServiceImpl();
    private final FinRptDocumentService finRptDocumentService = new FinRptDocumentServiceImpl();
    private final FinRptDocDirectoryDAO finRptDocDirectoryDAO = new FinRptDocDirectoryDAO();
    private final FiQuotaOpenService fiQuotaOpenService = new FiQuotaOpenServiceImpl();

    /**
     * Company data and report directory of the stock for the period "yyyy-NN"; null when the
     * company or its report of that period is unknown.
     */
    public StockReportInfo fetchStockReportData(String stockCode, String quarterlyPeriod) {
        // A blank stock code or period gives the same null result as an unknown company or report.
        if (stockCode == null || stockCode.isBlank() || quarterlyPeriod == null || quarterlyPeriod.isBlank()) {
            return null;
        }
        List<IpoCompanyInfo> companies = listedCompanyService.getCompanyInfoByStockCodes(Collections.singletonList(stockCode));
        if (companies.isEmpty()) {
            log.warn("listed company not found: {}", stockCode);
            return null;
        }
        // This one converted date keys both the document check and the directory load below.
        String reportDate = ReportPeriodUtils.convertQuarterlyReportDateStr(quarterlyPeriod);
        // Checked before loading the directory, so a missing report yields null rather than an
        // info with an empty outline.
        if (finRptDocumentService.findDocument(stockCode, reportDate) == null) {
            log.warn("report not found: {} {}", stockCode, reportDate);
            return null;
        }
        IpoCompanyInfo company = companies.get(0);
        StringBuilder catalogue = new StringBuilder();
        Map<String, String> catalogueMap = new LinkedHashMap<>();
        for (DynamicObject chapter : finRptDocDirectoryDAO.loadDirectory(stockCode, reportDate)) {
            String title = chapter.getString("title");
            // Chapters with a blank title appear in neither the outline nor the map.
            if (title == null || title.isBlank()) {
                continue;
            }
            // Clamped to at least 1 so repeat never gets a negative count; level 3 gives four
            // spaces before the title, and level 0 or below gives none.
            int level = Math.max(1, chapter.getInt("level"));
            catalogue.append(INDENT.repeat(level - 1)).append(title.trim()).append('\n');
            String number = chapter.getString("number");
            // The first chapter with a given trimmed title keeps its entry, and the LinkedHashMap
            // keeps directory order; the id is used when the number is blank.
            catalogueMap.putIfAbsent(title.trim(), number == null || number.isBlank() ? chapter.getString("id") : number);
        }
        StockReportInfo info = new StockReportInfo();
        info.setStockCode(company.getStockCode());
        info.setStockName(company.getStockName());
        info.setStockType(company.getStockType());
        info.setIndustryNameWithStock(company.getIndustryName());
        // Industry info stays unset when the industry code is blank.
        if (company.getIndustryCode() != null && !company.getIndustryCode().isBlank()) {
            info.setIndustryInfo(new StockReportInfo.IndustryInfo(company.getIndustryCode()));
        }
        info.setCatalogue(catalogue.toString());
        info.setCatalogueMap(catalogueMap);
        return info;
    }

    /**
     * The report date of the second stock to compare with the first stock's report date: a
     * report of the same kind (annual, half-year, quarter, by each company's fiscal year) whose
     * period overlaps most, else the nearest one. The given date when the second stock has it or
     * has no reports.
     */
    public String getIntersectionReportDate(String stockCode1, String stockCode2, String reportDate) {
        // Only the second stock and the date are checked; a blank date is returned unchanged.
        if (stockCode2 == null || stockCode2.isBlank() || reportDate == null || reportDate.isBlank()) {
            return reportDate;
        }
        List<String> dates = finRptDocumentService.listDocuments(Collections.singletonList(stockCode2)).stream()
                .map(d -> d.getString("reportdate")).filter(d -> d != null && !d.isBlank()).distinct()
                .collect(Collectors.toList());
        // No reports, or an exact match, leaves the date unchanged and skips the period
        // computation.
        if (dates.isEmpty() || dates.contains(reportDate)) {
            return reportDate;
        }
        String accountingDate1 = fiQuotaOpenService.getAccountingDate(stockCode1);
        String accountingDate2 = fiQuotaOpenService.getAccountingDate(stockCode2);
        LocalDate[] period1 = period(accountingDate1, reportDate);
        // Types are compared by months from each company's own fiscal year end, so fiscal years
        // ending in different months can still be matched.
        int kind1 = kind(accountingDate1, reportDate);
        // When no report of the same type exists, every date of the second stock competes.
        List<String> candidates = dates.stream().filter(d -> kind(accountingDate2, d) == kind1).collect(Collectors.toList());
        if (candidates.isEmpty()) {
            candidates = dates;
        }
        String best = null;
        // Starting below any possible overlap (at least 0) means the first candidate is always
        // taken, so best is set whenever candidates is non-empty, which the checks above ensure.
        long bestOverlap = -1;
        long bestDistance = Long.MAX_VALUE;
        for (String date : candidates) {
            LocalDate[] period2 = period(accountingDate2, date);
            LocalDate start = period1[0].isAfter(period2[0]) ? period1[0] : period2[0];
            LocalDate end = period1[1].isBefore(period2[1]) ? period1[1] : period2[1];
            // Inclusive day count of the shared range; 2024-01-01..2024-03-31 against
            // 2024-02-01..2024-04-30 gives 59 + 1 = 60, and disjoint ranges give a negative count
            // that is clamped to 0.
            long overlap = Math.max(0, ChronoUnit.DAYS.between(start, end) + 1);
            // Distance between the two end dates breaks ties in overlap; on a full tie the strict
            // comparisons keep the earlier date in list order.
            long distance = Math.abs(ChronoUnit.DAYS.between(period1[1], period2[1]));
            if (overlap > bestOverlap || (overlap == bestOverlap && distance < bestDistance)) {
                best = date;
                bestOverlap = overlap;
                bestDistance = distance;
            }
        }
        log.info("intersection report date of {} for {} {}: {}", stockCode2, stockCode1, reportDate, best);
        return best;
    }

    /**
     * Data description of a single company analysis.
     */
    public String generateAnalysisBasisNoteFromAnalysis(String recordingCurrency, boolean isCivilYear, String accountingDate,
                                                        String quarterlyPeriod, String periodStart, String periodEnd) {
        String start = periodStart;
        String end = periodEnd;
        // Both dates are recomputed from the period when either is missing; without a period they
        // stay as given.
        if ((start == null || end == null) && quarterlyPeriod != null) {
            Pair<String, String> dates = ReportPeriodUtils.calculatePeriodDates(accountingDate, quarterlyPeriod);
            start = dates.getKey();
            end = dates.getValue();
        }
        String fiscalYear;
        // accountingDate is read as four characters "MMdd"; "0630" formats as month 6, day 30
        // because parseInt drops the leading zeros.
        if (isCivilYear || accountingDate == null || accountingDate.length() != 4) {
            fiscalYear = load("自然年度（1月1日至12月31日）", "AnalyFrameService_0");
        } else {
            fiscalYear = String.format(load("非自然年度，财年截止日为每年%1$s月%2$s日", "AnalyFrameService_1"),
                    Integer.parseInt(accountingDate.substring(0, 2)), Integer.parseInt(accountingDate.substring(2)));
        }
        List<String> lines = new ArrayList<>();
        lines.add(load("1. 数据来源：公司公开披露的定期报告及财务指标数据。", "AnalyFrameService_2"));
        lines.add(String.format(load("2. 记账本位币：%s，金额类指标按记账本位币列示。", "AnalyFrameService_3"), currency(recordingCurrency)));
        lines.add(String.format(load("3. 会计年度：%s。", "AnalyFrameService_4"), fiscalYear));
        lines.add(String.format(load("4. 分析期间：%1$s至%2$s。", "AnalyFrameService_5"), start, end));
        return String.join("\n", lines);
    }

    /**
     * Data description of a two company comparison.
     */
    public String generateAnalysisBasisNoteFromPk(String stockNameF, String stockNameS, String recordingCurrencyF,
                                                  String recordingCurrencyS, String periodNameF, String periodNameS) {
        List<String> lines = new ArrayList<>();
        lines.add(load("1. 数据来源：两家公司公开披露的定期报告及财务指标数据。", "AnalyFrameService_6"));
        // One template numbered 2 and 3 for the two companies, so the optional currency note is
        // item 4.
        String company = load("%1$s. %2$s：记账本位币为%3$s，分析期间为%4$s。", "AnalyFrameService_7");
        lines.add(String.format(company, 2, stockNameF, currency(recordingCurrencyF), periodNameF));
        lines.add(String.format(company, 3, stockNameS, currency(recordingCurrencyS), periodNameS));
        // Compares the normalized values, so two blank currencies count as equal and no note is
        // added.
        if (!currency(recordingCurrencyF).equals(currency(recordingCurrencyS))) {
            lines.add(load("4. 两家公司记账本位币不同，金额类指标未做汇率折算，对比时请注意币种差异。", "AnalyFrameService_8"));
        }
        return String.join("\n", lines);
    }

    private static String currency(String currency) {
        // Null or blank becomes the localized placeholder; any other value is trimmed.
        return currency == null || currency.isBlank() ? load("未披露", "AnalyFrameService_9") : currency.trim();
    }

    private static String load(String text, String resourceId) {
        return ResManagerCustom.loadKDString(text, resourceId, SYSTEM_TYPE);
    }

    private static LocalDate[] period(String accountingDate, String reportDate) {
        // The report date is turned back into a period code and then into start and end date
        // strings of the company's fiscal year; LocalDate.parse throws unless they are ISO
        // yyyy-MM-dd.
        Pair<String, String> dates = ReportPeriodUtils.calculatePeriodDates(accountingDate,
                ReportPeriodUtils.convertQuarterlyPeriod(reportDate));
        return new LocalDate[]{LocalDate.parse(dates.getKey()), LocalDate.parse(dates.getValue())};
    }

    /**
     * Months from the fiscal year end to the report date: 0 annual, 6 half-year, 3 and 9 quarters.
     */
    private static int kind(String accountingDate, String reportDate) {
        // Without a four-character accounting date the fiscal year ends in December; with "0630" a
        // report dated 2024-12-31 gives (12 - 6 + 12) % 12 = 6, a half-year.
        int fiscalMonth = accountingDate == null || accountingDate.length() != 4 ? 12 : Integer.parseInt(accountingDate.substring(0, 2));
        // The month is the second '-' separated field of the report date.
        int month = Integer.parseInt(reportDate.split("-")[1]);
        // Adding 12 keeps the value non-negative before the modulo; with a December year end a
        // date in September gives (9 - 12 + 12) % 12 = 9.
        return (month - fiscalMonth + 12) % 12;
    }
}
