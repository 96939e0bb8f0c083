/*
 * Starts a single-company financial report analysis. It checks the stock code and report date,
 * turns the date into a year-period string and fetches the company's report data. It then pushes a
 * title card to the chat, starts the document report with a cover, and builds an analysis-basis
 * note that it caches under the current process id. The result map carries the stock name,
 * industry, catalogue and period for later steps. Missing input or missing data instead yields a
 * map holding only an error message.
 */
package kd.laver.dfa.agent.action.fireportanalysis;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.agent.action.AbstractAgentActionPlugin;
import kd.laver.dfa.agent.mservice.workflow.utils.CallBackUtils;
import kd.laver.dfa.business.entity.fireportanalysis.StockReportInfo;
import kd.laver.dfa.business.fireport.AnalyFrameService;
import kd.laver.dfa.common.chat.MessageManager;
import kd.laver.dfa.common.chat.entity.ChatContext;
import kd.laver.dfa.common.chat.message.ReliefCard;
import kd.laver.dfa.common.files.model.FileCoverText;
import kd.laver.dfa.common.request.ResManagerCustom;
import kd.laver.dfa.common.utils.Pair;
import kd.laver.dfa.is.report.enums.StockType;
import kd.laver.dfa.is.report.service.FiQuotaOpenService;
import kd.laver.dfa.is.report.service.impl.FiQuotaOpenServiceImpl;
import kd.laver.dfa.is.report.utils.ReportPeriodUtils;

/**
 * 单份财报分析插件。
 */
public class SingleAnalyFrameNewPlugin extends AbstractAgentActionPlugin {
    private static final Log logger = LogFactory.getLog(SingleAnalyFrameNewPlugin.class);

    /**
     * Both services are created per plugin instance. analyFrameService fetches report data and
     * builds the basis note; fiQuotaOpenService supplies the accounting date, fiscal-year kind and
     * recording currency.
     */
    private final AnalyFrameService analyFrameService = new AnalyFrameService();
    private final FiQuotaOpenService fiQuotaOpenService = new FiQuotaOpenServiceImpl();

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        String stockCode = params.get("stockCode");
        String reportDate = params.get("reportDate");
        // Empty strings count as missing, and the caller gets an "error" entry rather than an
        // exception, with nothing pushed.
        if (stockCode == null || stockCode.isEmpty() || reportDate == null || reportDate.isEmpty()) {
            Map<String, String> errorMap = new HashMap<>();
            errorMap.put("error", "Missing required parameters: stockCode or reportDate");
            return errorMap;
        }
        // Later steps split this value on "-", reading the first part as the year and the second
        // as a period code 01 to 04, so both the card and the cover depend on that shape.
        String quarterlyPeriod = ReportPeriodUtils.convertQuarterlyPeriod(reportDate);
        // 1. fetch stock data
        StockReportInfo info = analyFrameService.fetchStockReportData(stockCode, quarterlyPeriod);
        // A null result stops the action as an error map before anything is pushed to the chat.
        if (info == null) {
            Map<String, String> errorMap = new HashMap<>();
            errorMap.put("error", "Failed to fetch data for stock code: " + stockCode);
            return errorMap;
        }
        // 2. push 释义卡片
        String stockName = info.getStockName();
        // An unknown period code throws here, before the card is pushed or the report is started.
        ReliefCard card = getReliefCard(stockName, quarterlyPeriod);
        MessageManager.pushReliefCard(card);
        // 3. start docReport
        FileCoverText fileCoverText = genCoverTitle(info, quarterlyPeriod);
        String waitingMsg = ResManagerCustom.loadKDString("正在为你生成一份完整的财务分析报告", "SingleAnalyFramePlugin_0", "laver-dfa-agent");
        super.startDocReport(waitingMsg, fileCoverText);
        // 4. 生成分析说明
        String accountingDate = fiQuotaOpenService.getAccountingDate(stockCode);
        // The pair's key and value are passed on, in that order, as the period bounds for the
        // note.
        Pair<String, String> periodStartEndDate = ReportPeriodUtils.calculatePeriodDates(accountingDate, quarterlyPeriod);
        boolean isCivilYear = fiQuotaOpenService.getIsNatureYear(stockCode);
        String recordingCurrency = fiQuotaOpenService.getRecordingCurrency(stockCode);
        String basisNote = analyFrameService.generateAnalysisBasisNoteFromAnalysis(recordingCurrency, isCivilYear, accountingDate, quarterlyPeriod, periodStartEndDate.getKey(), periodStartEndDate.getValue());
        // The note is cached under the current chat's process id rather than returned, so this
        // step needs a current ChatContext.
        CallBackUtils.cacheAnalysisBasisNote(ChatContext.getCurrent().getProcessId(), basisNote);
        // 5. return data
        Map<String, String> map = new HashMap<>();
        map.put("stockName", info.getStockName());
        map.put("industry", info.getIndustryNameWithStock());
        map.put("catalogue", info.getCatalogue());
        map.put("catalogueMap", JSON.toJSONString(info.getCatalogueMap()));
        // industryCode falls back to an empty string when there is no industry info. catalogueMap
        // is serialised with fastjson because the result map holds strings only.
        map.put("industryCode", null != info.getIndustryInfo() ? info.getIndustryInfo().getCode() : "");
        map.put("quarterlyPeriod", quarterlyPeriod);
        return map;
    }


    /**
     * Builds the cover with the stock name as main title and a year-and-period subtitle. The
     * template depends on the period code and on whether the fiscal year is the calendar year:
     * "2024-02" with a calendar year picks the interim-report wording with 2024 filled in,
     * otherwise the fiscal-year variant of it. Any code other than 01 to 04 throws KDBizException.
     */
    public FileCoverText genCoverTitle(StockReportInfo info, String quarterlyPeriod) {
        boolean isNatureyear = fiQuotaOpenService.getIsNatureYear(info.getStockCode());
        String[] split = quarterlyPeriod.split("-");
        String period = split[1];
        String msgTemplate = "";
        switch (period) {
            case "01":
                msgTemplate = ResManagerCustom.loadKDString("%1$s年一季度报告分析解读", "SingleAnalyFramePlugin_1", "laver-dfa-agent");
                if (!isNatureyear) {
                    msgTemplate = ResManagerCustom.loadKDString("%1$s财年一季报报告分析解读", "SingleAnalyFramePlugin_13", "laver-dfa-agent");
                }
                break;
            case "02":
                msgTemplate = ResManagerCustom.loadKDString("%1$s年中期报告分析解读", "SingleAnalyFramePlugin_2", "laver-dfa-agent");
                if (!isNatureyear) {
                    msgTemplate = ResManagerCustom.loadKDString("%1$s财年中期报告分析解读", "SingleAnalyFramePlugin_14", "laver-dfa-agent");
                }
                break;
            case "03":
                msgTemplate = ResManagerCustom.loadKDString("%1$s年三季度报告分析解读", "SingleAnalyFramePlugin_3", "laver-dfa-agent");
                if (!isNatureyear) {
                    msgTemplate = ResManagerCustom.loadKDString("%1$s财年三季报报告分析解读", "SingleAnalyFramePlugin_15", "laver-dfa-agent");
                }
                break;
            case "04":
                msgTemplate = ResManagerCustom.loadKDString("%1$s年度报告分析解读", "SingleAnalyFramePlugin_4", "laver-dfa-agent");
                if (!isNatureyear) {
                    msgTemplate = ResManagerCustom.loadKDString("%1$s财年年报报告分析解读", "SingleAnalyFramePlugin_16", "laver-dfa-agent");
                }
                break;
            default:
                throw new KDBizException("quarterlyPeriod error " + quarterlyPeriod);

        }

        msgTemplate = String.format(msgTemplate, split[0]);
        FileCoverText fileCoverText = new FileCoverText();
        fileCoverText.setMainTitle(info.getStockName());
        fileCoverText.setSubTitle(msgTemplate);
        fileCoverText.setHasFooter(true);
        //加上证券代码
        StockType infoStockType = StockType.getByValue(info.getStockType());
        // An unknown stock type gives an empty tag, so the code line then starts with a space
        // before the stock code.
        String infoCountryTag = infoStockType == null ? "" : infoStockType.getCountryTag();
        fileCoverText.setStockCodeText(infoCountryTag + " " + info.getStockCode());
        return fileCoverText;
    }

    /**
     * Builds the card title from the stock name, then the year, then the period wording; for
     * example, "2024-04" gives the name, 2024 and the annual wording. Unlike the cover, it does
     * not vary by fiscal-year kind. An unknown period code throws KDBizException.
     */
    private ReliefCard getReliefCard(String stockName, String quarterlyPeriod) {
        String[] split = quarterlyPeriod.split("-");
        String period = split[1];
        String msgTemplate = "";
        switch (period) {
            case "01":
                msgTemplate = ResManagerCustom.loadKDString("%1$s%2$s年一季度分析报告", "SingleAnalyFramePlugin_5", "laver-dfa-agent");
                break;
            case "02":
                msgTemplate = ResManagerCustom.loadKDString("%1$s%2$s年中期分析报告", "SingleAnalyFramePlugin_6", "laver-dfa-agent");
                break;
            case "03":
                msgTemplate = ResManagerCustom.loadKDString("%1$s%2$s年三季度分析报告", "SingleAnalyFramePlugin_7", "laver-dfa-agent");
                break;
            case "04":
                msgTemplate = ResManagerCustom.loadKDString("%1$s%2$s年度分析报告", "SingleAnalyFramePlugin_8", "laver-dfa-agent");
                break;
            default:
                throw new KDBizException("quarterlyPeriod error " + quarterlyPeriod);
        }
        msgTemplate = String.format(msgTemplate, stockName, split[0]);
        ReliefCard reliefCard = new ReliefCard();
        reliefCard.setTitle(msgTemplate);
        return reliefCard;
    }

}
