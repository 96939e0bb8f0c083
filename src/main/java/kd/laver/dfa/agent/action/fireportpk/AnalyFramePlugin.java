/*
 * Runs the comparison action for two listed companies, labelling each side's period with
 * annual-type text. It checks the codes and report date, fetches a report summary per company (the
 * second company's period is resolved separately), pushes a title card, and starts the document
 * report with a cover. It also caches a per-side currency and period footnote under the chat
 * process id, then returns names, industries and JSON catalogue maps as strings. genCoverTitle and
 * convertQuarterlyPeriod are package-private; the half-year plugin builds its cover by calling
 * genCoverTitle on a new instance of this class, so changes here affect both actions.
 */
package kd.laver.dfa.agent.action.fireportpk;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.laver.dfa.agent.action.AbstractAgentActionPlugin;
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
 * 解析对比分析框架
 */
public class AnalyFramePlugin extends AbstractAgentActionPlugin {

    /**
     * Created once per plugin instance: analyFrameService serves report lookups and the footnote
     * text, and fiQuotaOpenService serves currency, accounting date and calendar-year checks.
     */
    private final AnalyFrameService analyFrameService = new AnalyFrameService();
    private final FiQuotaOpenService fiQuotaOpenService = new FiQuotaOpenServiceImpl();

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        String stockCodeF = params.get("stockCode1");
        String stockCodeS = params.get("stockCode2");
        String reportDate = params.get("reportDate");
        // An empty string counts as missing; on failure a single "error" entry is returned and
        // nothing is pushed to the chat.
        if (stockCodeF == null || stockCodeF.isEmpty()|| reportDate == null || reportDate.isEmpty() ){
            Map<String, String> errorMap = new HashMap<>();
            errorMap.put("error", "Missing required parameters: stockCode1 or reportDate");
            return errorMap;
        }
        // The second side's report date comes from the service, given both codes and the requested
        // date, so quarterlyPeriodS may differ from quarterlyPeriod; each side is then fetched
        // with its own period.
        String quarterlyPeriod = ReportPeriodUtils.convertQuarterlyPeriod(reportDate);
        String reportDateS = analyFrameService.getIntersectionReportDate(stockCodeF, stockCodeS, reportDate);
        String quarterlyPeriodS = ReportPeriodUtils.convertQuarterlyPeriod(reportDateS);
        StockReportInfo infoF = analyFrameService.fetchStockReportData(stockCodeF, quarterlyPeriod);
        StockReportInfo infoS = analyFrameService.fetchStockReportData(stockCodeS, quarterlyPeriodS);
        // A null summary for either side ends the action before any card or report is started; the
        // message names only the first code.
        if (infoF == null || infoS == null) {
            Map<String, String> errorMap = new HashMap<>();
            errorMap.put("error", "Failed to fetch data for stock code: " + stockCodeF);
            return errorMap;
        }
        String stockNameF = infoF.getStockName();
        String stockNameS = infoS.getStockName();
        // 构建暖场卡片
        ReliefCard card = getReliefCard(stockNameF, stockNameS, quarterlyPeriod);
        // The card title is built from the first side's period only.
        MessageManager.pushReliefCard(card);
        // 构建封面信息
        FileCoverText fileCoverText = genCoverTitle(infoF, infoS, quarterlyPeriod);
        // The cover built just above is this class's genCoverTitle, whose subtitle depends on
        // whether the first stock reports on a calendar year.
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
        // Catalogue maps go out as fastjson strings, because the result map carries only strings.
        map.put("industryF", infoF.getIndustryNameWithStock());
        map.put("catalogueF", infoF.getCatalogue());
        map.put("catalogueMapF", JSON.toJSONString(infoF.getCatalogueMap()));

        // 公司B的财报数据
        map.put("stockNameS", infoS.getStockName());
        map.put("industryS", infoS.getIndustryNameWithStock());
        map.put("catalogueS", infoS.getCatalogue());
        // The returned period is the first side's; the second side's is used only in the footnote.
        map.put("quarterlyPeriod", quarterlyPeriod);
        map.put("catalogueMapS", JSON.toJSONString(infoS.getCatalogueMap()));
        return map;
    }

    /**
     * 将标准化日期转化为期间字符串
     */
    String convertQuarterlyPeriod(String stockCode, String quarterlyPeriod){
        //查询会计年度和会计天
        String accountingDate = fiQuotaOpenService.getAccountingDate(stockCode);
        // A null accounting date also falls into this branch, since equals is called on the
        // literal. For any value other than "1231", the label is the fiscal-year text plus the
        // computed start and end dates joined by "至" in brackets. Unlike the half-year variant,
        // the text is formatted straight from the quarterly period with the ANNUAL type.
        if(!"1231".equals(accountingDate)){
            // 计算期间开始和结束日期
            Pair<String, String> pair = ReportPeriodUtils.calculatePeriodDates(accountingDate,quarterlyPeriod);
            String fiscalYear = PeriodUtil.std2textFromFiscalYear(quarterlyPeriod, FiPeriodTypeEnum.ANNUAL.getValue());
            return fiscalYear + "(" + pair.getKey() + "至" + pair.getValue() + ")";
        }else {
            // An accounting date of "1231" gets the plain annual text for the period, with no date
            // range.
            return PeriodUtil.std2text(quarterlyPeriod, FiPeriodTypeEnum.ANNUAL.getValue());
        }
    }

    FileCoverText genCoverTitle(StockReportInfo infoF, StockReportInfo infoS, String quarterlyPeriod) {
        // The calendar-year flag is read for the first stock only and decides the wording for both
        // sides. Each case first loads the plain template, then replaces it with the "财年" variant
        // when the flag is false.
        boolean isNatureyear = fiQuotaOpenService.getIsNatureYear(infoF.getStockCode());
        String msgTemplate;
        String[] split = quarterlyPeriod.split("-");
        String period = split[1];
        // The switch key is the part after the first '-'. For example, "2024-04" with the flag
        // false gives "2024财年年度对比分析". Codes outside 01 to 04 throw KDBizException, and a string
        // with no '-' fails with ArrayIndexOutOfBoundsException.
        switch (period) {
            case "01":
                msgTemplate = ResManagerCustom.loadKDString("%1$s年一季度对比分析", "AnalyFramePlugin_1",
                        "laver-dfa-agent");
                if (!isNatureyear){
                    msgTemplate = ResManagerCustom.loadKDString("%1$s财年一季度对比分析", "AnalyFramePlugin_9",
                            "laver-dfa-agent");
                }
                break;
            case "02":
                msgTemplate = ResManagerCustom.loadKDString("%1$s年中期对比分析", "AnalyFramePlugin_2",
                        "laver-dfa-agent");
                if (!isNatureyear){
                    msgTemplate = ResManagerCustom.loadKDString("%1$s财年中期对比分析", "AnalyFramePlugin_10",
                            "laver-dfa-agent");
                }
                break;
            case "03":
                msgTemplate = ResManagerCustom.loadKDString("%1$s年三季度对比分析", "AnalyFramePlugin_3",
                        "laver-dfa-agent");
                if (!isNatureyear){
                    msgTemplate = ResManagerCustom.loadKDString("%1$s财年三季度对比分析", "AnalyFramePlugin_11",
                            "laver-dfa-agent");
                }
                break;
            case "04":
                msgTemplate = ResManagerCustom.loadKDString("%1$s年度对比分析", "AnalyFramePlugin_4",
                        "laver-dfa-agent");
                if (!isNatureyear){
                    msgTemplate = ResManagerCustom.loadKDString("%1$s财年年度对比分析", "AnalyFramePlugin_12",
                            "laver-dfa-agent");
                }
                break;
            default:
                throw new KDBizException("quarterlyPeriod error " + quarterlyPeriod);
        }
        msgTemplate = String.format(msgTemplate, split[0]);
        FileCoverText fileCoverText = new FileCoverText();
        fileCoverText.setMainTitle(infoF.getStockName()+" VS "+infoS.getStockName());
        fileCoverText.setSubTitle(msgTemplate);
        fileCoverText.setHasFooter(true);
        // An unknown stock type yields a null enum and an empty tag, so that side's segment of
        // "<tagF> <codeF> | <tagS> <codeS>" begins with a bare space.
        StockType infoFStockType = StockType.getByValue(infoF.getStockType());
        StockType infoSStockType = StockType.getByValue(infoS.getStockType());
        String infoFCountryTag = infoFStockType == null ? "" : infoFStockType.getCountryTag();
        String infoSCountryTag = infoSStockType == null ? "" : infoSStockType.getCountryTag();
        String stockCodeText = infoFCountryTag+" "+infoF.getStockCode()+" | "+infoSCountryTag+" "+infoS.getStockCode();
        fileCoverText.setStockCodeText(stockCodeText);
        return fileCoverText;
    }

    /**
     * Chooses a localised template from the two-digit code after the first '-' and throws
     * KDBizException for any other code. For example, names "A" and "B" with "2024-01" give "A PK
     * B2024年一季度对比报告".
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
        // The placeholders take the first name, the second name and the year part, in that order;
        // unlike the cover, the wording never changes for fiscal-year stocks.
        msgTemplate = String.format(msgTemplate, stockNameF, stockNameS, split[0]);
        ReliefCard reliefCard = new ReliefCard();
        reliefCard.setTitle(msgTemplate);
        return reliefCard;
    }
}
