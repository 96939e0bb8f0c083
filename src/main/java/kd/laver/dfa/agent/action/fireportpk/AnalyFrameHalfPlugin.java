/*
 * Runs the half-year comparison action for two listed companies. It checks the incoming codes and
 * report date, loads a report summary for each company, pushes a title card to the chat, starts
 * the document report with a cover, and caches a footnote that describes each side's currency and
 * period. It then returns both companies' names, industries and catalogues as strings. The second
 * company's period is resolved apart from the first, so data fetching and period naming are done
 * once per side. Cover text comes from a new AnalyFramePlugin instance, while the title card and
 * period labels come from this class's own helpers.
 */
package kd.laver.dfa.agent.action.fireportpk;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.agent.action.AbstractAgentActionPlugin;
import kd.laver.dfa.agent.action.fireportanalysis.SingleAnalyFrameNewPlugin;
import kd.laver.dfa.agent.mservice.workflow.utils.CallBackUtils;
import kd.laver.dfa.business.entity.fireportanalysis.StockReportInfo;
import kd.laver.dfa.business.fireport.AnalyFrameService;
import kd.laver.dfa.business.utils.PeriodUtil;
import kd.laver.dfa.common.chat.MessageManager;
import kd.laver.dfa.common.chat.entity.ChatContext;
import kd.laver.dfa.common.chat.message.ReliefCard;
import kd.laver.dfa.common.files.model.FileCoverText;
import kd.laver.dfa.common.request.ResManagerCustom;
import kd.laver.dfa.common.utils.Pair;
import kd.laver.dfa.is.report.enums.FiPeriodTypeEnum;
import kd.laver.dfa.is.report.enums.StockType;
import kd.laver.dfa.is.report.service.FiQuotaOpenService;
import kd.laver.dfa.is.report.service.impl.FiQuotaOpenServiceImpl;
import kd.laver.dfa.is.report.utils.ReportPeriodUtils;

/**
 * 解析对比分析框架（半年）
 */
public class AnalyFrameHalfPlugin extends AbstractAgentActionPlugin {
    /**
     * Created once per plugin instance: analyFrameService serves report lookups and the footnote
     * text, and fiQuotaOpenService serves each stock's currency and accounting date.
     */
    private final AnalyFrameService analyFrameService = new AnalyFrameService();
    private final FiQuotaOpenService fiQuotaOpenService = new FiQuotaOpenServiceImpl();
    private static final Log logger = LogFactory.getLog(SingleAnalyFrameNewPlugin.class);
    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        String stockCodeF = params.get("stockCode1");
        String stockCodeS = params.get("stockCode2");
        String reportDate = params.get("reportDate");
        logger.info("half year pk Analyze Frame");
        // Validation fails fast, with a single "error" entry and no card or report started; an
        // empty string counts as missing, the same as null.
        if (stockCodeF == null || stockCodeF.isEmpty() || reportDate == null || reportDate.isEmpty()){
            Map<String, String> errorMap = new HashMap<>();
            errorMap.put("error", "Missing required parameters: stockCode1 or reportDate");
            return errorMap;
        }
        // The first side's period comes straight from reportDate. The second side's report date is
        // asked of the service with both codes and the requested date, then converted the same
        // way, so the two periods can differ.
        String quarterlyPeriod = ReportPeriodUtils.convertQuarterlyPeriod(reportDate);
        String reportDateS = analyFrameService.getIntersectionReportDate(stockCodeF, stockCodeS, reportDate);
        String quarterlyPeriodS = ReportPeriodUtils.convertQuarterlyPeriod(reportDateS);
        StockReportInfo infoF = analyFrameService.fetchStockReportData(stockCodeF, quarterlyPeriod);
        StockReportInfo infoS = analyFrameService.fetchStockReportData(stockCodeS, quarterlyPeriodS);
        // If either lookup returns null, the action stops before anything is pushed to the chat,
        // and the message names only the first code.
        if (infoF == null || infoS == null) {
            Map<String, String> errorMap = new HashMap<>();
            errorMap.put("error", "Failed to fetch data for stock code: " + stockCodeF);
            return errorMap;
        }
        String stockNameF = infoF.getStockName();
        String stockNameS = infoS.getStockName();
        // 构建暖场卡片
        ReliefCard card = getReliefCard(stockNameF, stockNameS, quarterlyPeriod);
        // The card title uses the first side's period for both company names, even when the second
        // side resolved to a different period.
        MessageManager.pushReliefCard(card);
        // 构建封面信息
        FileCoverText fileCoverText = new AnalyFramePlugin().genCoverTitle(infoF, infoS, quarterlyPeriod);
        // The cover built just above comes from AnalyFramePlugin.genCoverTitle, so its subtitle
        // may switch to fiscal-year wording depending on the first stock; the waiting text reuses
        // that plugin's resource key.
        String waitingMsg = ResManagerCustom.loadKDString("正在为你生成一份完整的财务对标分析报告", "AnalyFramePlugin_0",
                "laver-dfa-agent");
        super.startDocReport(waitingMsg, fileCoverText);
        //构建分析基准脚注列表
        String recordingCurrencyF = fiQuotaOpenService.getRecordingCurrency(stockCodeF);
        String recordingCurrencyS = fiQuotaOpenService.getRecordingCurrency(stockCodeS);
        String periodNameF = convertQuarterlyPeriod(stockCodeF, quarterlyPeriod);
        String periodNameS = convertQuarterlyPeriod(stockCodeS, quarterlyPeriodS);
        String basisNote = analyFrameService.generateAnalysisBasisNoteFromPk(stockNameF, stockNameS, recordingCurrencyF, recordingCurrencyS, periodNameF, periodNameS);
        CallBackUtils.cacheAnalysisBasisNote(ChatContext.getCurrent().getProcessId(), basisNote);
        // 返回结果
        Map<String, String> map = new HashMap<>();
        // 公司A的财报数据
        map.put("stockNameF", infoF.getStockName());
        // Catalogue maps are serialised to JSON text with fastjson, because the result map holds
        // only strings.
        map.put("industryF", infoF.getIndustryNameWithStock());
        map.put("catalogueF", infoF.getCatalogue());
        map.put("catalogueMapF", JSON.toJSONString(infoF.getCatalogueMap()));

        // 公司B的财报数据
        map.put("stockNameS", infoS.getStockName());
        map.put("industryS", infoS.getIndustryNameWithStock());
        map.put("catalogueS", infoS.getCatalogue());
        // Only the first side's period is returned; the second side's resolved period is used only
        // in the footnote.
        map.put("quarterlyPeriod", quarterlyPeriod);
        map.put("catalogueMapS", JSON.toJSONString(infoS.getCatalogueMap()));
        return map;
    }

    /**
     * 将标准化日期转化为期间字符串
     */
    private String convertQuarterlyPeriod(String stockCode, String quarterlyPeriod){
        //查询会计年度和会计天
        String accountingDate = fiQuotaOpenService.getAccountingDate(stockCode);
        // A null accounting date also takes this branch, because equals is called on the literal.
        // For any value other than "1231", the label is fiscal-year text followed by the computed
        // start and end dates in brackets: for example, dates "A" and "B" give fiscalYear +
        // "(A至B)".
        if(!"1231".equals(accountingDate)){
            // 计算期间开始和结束日期
            Pair<String, String> pair = ReportPeriodUtils.calculatePeriodDates(accountingDate,quarterlyPeriod);
            // The fiscal-year text takes a detour: quarterly period, then report-date string, then
            // semi-annual period, which is then formatted with the SEMI_ANNUAL type.
            String reportDateStr = ReportPeriodUtils.convertQuarterlyReportDateStr(quarterlyPeriod);
            String semiAnnualPeriod = ReportPeriodUtils.convertSemiAnnualPeriod(reportDateStr);
            String fiscalYear = PeriodUtil.std2textFromFiscalYear(semiAnnualPeriod, FiPeriodTypeEnum.SEMI_ANNUAL.getValue());
            return fiscalYear + "(" + pair.getKey() + "至" + pair.getValue() + ")";
        }else {
            // Stocks whose accounting date is "1231" get the standard semi-annual text for the
            // period, with no date range.
            return PeriodUtil.std2text(quarterlyPeriod, FiPeriodTypeEnum.SEMI_ANNUAL.getValue());
        }
    }

    private FileCoverText genCoverTitle(StockReportInfo infoF, StockReportInfo infoS, String quarterlyPeriod) {
        String msgTemplate;
        String[] split = quarterlyPeriod.split("-");
        String period = split[1];
        switch (period) {
            case "01":
                msgTemplate = ResManagerCustom.loadKDString("%1$s年一季度对比分析", "AnalyFramePlugin_1",
                        "laver-dfa-agent");
                break;
            case "02":
                msgTemplate = ResManagerCustom.loadKDString("%1$s年中期对比分析", "AnalyFramePlugin_2",
                        "laver-dfa-agent");
                break;
            case "03":
                msgTemplate = ResManagerCustom.loadKDString("%1$s年三季度对比分析", "AnalyFramePlugin_3",
                        "laver-dfa-agent");
                break;
            case "04":
                msgTemplate = ResManagerCustom.loadKDString("%1$s年度对比分析", "AnalyFramePlugin_4",
                        "laver-dfa-agent");
                break;
            default:
                throw new KDBizException("quarterlyPeriod error " + quarterlyPeriod);
        }
        msgTemplate = String.format(msgTemplate, split[0]);
        FileCoverText fileCoverText = new FileCoverText();
        fileCoverText.setMainTitle(infoF.getStockName()+" VS "+infoS.getStockName());
        fileCoverText.setSubTitle(msgTemplate);
        fileCoverText.setHasFooter(true);
        StockType infoFStockType = StockType.getByValue(infoF.getStockType());
        StockType infoSStockType = StockType.getByValue(infoS.getStockType());
        String infoFCountryTag = infoFStockType == null ? "" : infoFStockType.getCountryTag();
        String infoSCountryTag = infoSStockType == null ? "" : infoSStockType.getCountryTag();
        String stockCodeText = infoFCountryTag+" "+infoF.getStockCode()+" | "+infoSCountryTag+" "+infoS.getStockCode();
        fileCoverText.setStockCodeText(stockCodeText);
        return fileCoverText;
    }


    /**
     * Picks a localised template from the two-digit code after the first '-', then fills in both
     * names and the part before the '-'. For example, names "A" and "B" with "2024-03" give "A PK
     * B2024年三季度对比报告". Any code other than 01 to 04 throws KDBizException, and a string with no '-'
     * fails earlier with ArrayIndexOutOfBoundsException.
     */
    private ReliefCard getReliefCard(String stockNameF, String stockNameS, String quarterlyPeriod) {
        String msgTemplate = "";
        String[] split = quarterlyPeriod.split("-");
        String period = split[1];
        switch (period) {
            case "01":
                msgTemplate = ResManagerCustom.loadKDString("%1$s PK %2$s%3$s年一季度对比报告", "AnalyFramePlugin_5",
                        "laver-dfa-agent");
                break;
            case "02":
                msgTemplate = ResManagerCustom.loadKDString("%1$s PK %2$s%3$s年中期对比报告", "AnalyFramePlugin_6",
                        "laver-dfa-agent");
                break;
            case "03":
                msgTemplate = ResManagerCustom.loadKDString("%1$s PK %2$s%3$s年三季度对比报告", "AnalyFramePlugin_7",
                        "laver-dfa-agent");
                break;
            case "04":
                msgTemplate = ResManagerCustom.loadKDString("%1$s PK %2$s%3$s年度对比报告", "AnalyFramePlugin_8",
                        "laver-dfa-agent");
                break;
            default:
                throw new KDBizException("quarterlyPeriod error " + quarterlyPeriod);
        }
        // The positional placeholders %1$s, %2$s and %3$s take the first name, the second name and
        // the year part, in that order.
        msgTemplate = String.format(msgTemplate, stockNameF, stockNameS, split[0]);
        ReliefCard reliefCard = new ReliefCard();
        reliefCard.setTitle(msgTemplate);
        return reliefCard;
    }
}
