/*
 * Gathers the data a two-company comparison report needs and returns it as string parameters for
 * the next workflow step. invokeAction checks the inputs, aligns the second company's report date
 * to the first through getIntersectionReportDate, loads report info for both, then pushes a relief
 * card and starts the document report before any indicator loading. It next caches a basis note
 * under the current process id and builds one AnalysisFramework per company to load background
 * text, indicator text and company introductions. Input or lookup failures return a map holding
 * only an "error" key, while failures during loading are logged and the partly filled map is
 * returned.
 */
package kd.laver.dfa.agent.action.fireportpk;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.agent.action.AbstractAgentActionPlugin;
import kd.laver.dfa.agent.mservice.workflow.utils.CallBackUtils;
import kd.laver.dfa.business.entity.fireportanalysis.StockReportInfo;
import kd.laver.dfa.business.entity.vo.AnalysisFramework;
import kd.laver.dfa.business.fireport.AbilityCycleService;
import kd.laver.dfa.business.fireport.AnalyFrameService;
import kd.laver.dfa.business.utils.PeriodUtil;
import kd.laver.dfa.common.chat.MessageManager;
import kd.laver.dfa.common.chat.entity.ChatContext;
import kd.laver.dfa.common.chat.message.ReliefCard;
import kd.laver.dfa.common.files.model.FileCoverText;
import kd.laver.dfa.common.request.ResManagerCustom;
import kd.laver.dfa.common.utils.Pair;
import kd.laver.dfa.common.utils.SysConfigServiceHelper;
import kd.laver.dfa.is.fin.document.dao.FinRptDocDirectoryDAO;
import kd.laver.dfa.is.fin.document.service.FinRptDocumentService;
import kd.laver.dfa.is.fin.document.service.impl.FinRptDocumentServiceImpl;
import kd.laver.dfa.is.report.enums.FiPeriodTypeEnum;
import kd.laver.dfa.is.report.enums.StockType;
import kd.laver.dfa.is.report.enums.TaskFlowTypeEnum;
import kd.laver.dfa.is.report.service.FiQuotaOpenService;
import kd.laver.dfa.is.report.service.impl.FiQuotaOpenServiceImpl;
import kd.laver.dfa.is.report.utils.ReportPeriodUtils;

/**
 * the class is to get the financial data of two stocks for a comparison report
 *
 */
public class GetPKFinDataPlugin extends AbstractAgentActionPlugin {

    private static final Log logger = LogFactory.getLog(GetPKFinDataPlugin.class);

    /**
     * The service fields here are created once per plugin instance; both companies' frameworks are
     * built with the same DAO and document service.
     */
    private final FinRptDocDirectoryDAO finRptDocDirectoryDAO = new FinRptDocDirectoryDAO();

    private final FinRptDocumentService finRptDocumentService = new FinRptDocumentServiceImpl();

    private final AbilityCycleService abilityCycleService = new AbilityCycleService();

    private final AnalyFrameService analyFrameService = new AnalyFrameService();

    private final FiQuotaOpenService fiQuotaOpenService = new FiQuotaOpenServiceImpl();

    /**
     * Ability name passed to loadBackgroundQuota for both indicator variants; COMPANY_INTRODUCE is
     * the name used for the introductions.
     */
    private static final String DEFAULT_CAPACITY = "季报指标";

    private static final String COMPANY_INTRODUCE = "公司信息";

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        String stockCodeF = params.get("stockCode1");
        String stockCodeS = params.get("stockCode2");
        String reportDate = params.get("reportDate");
        logger.info("GetPKFinDataPlugin stockCodeF:{}，stockCodeS:{}，reportDate:{}", stockCodeF, stockCodeS, reportDate);
        // Only stockCode1 and reportDate are checked, and an empty string counts as missing just
        // like null. Nothing has been pushed to the chat at this point.
        if (stockCodeF == null || stockCodeF.isEmpty() || reportDate == null || reportDate.isEmpty()) {
            Map<String, String> errorMap = new HashMap<>();
            errorMap.put("error", "Missing required parameters: stockCode1 or reportDate");
            return errorMap;
        }
        // Later code splits this on "-" and expects the second part to be 01 to 04, so the value
        // must be shaped like 2023-02.
        String quarterlyPeriod = ReportPeriodUtils.convertQuarterlyPeriod(reportDate);

        // The first company always uses the requested date; the second gets a date derived from
        // both codes, so the two periods can differ and each is converted separately.
        String reportDateS = analyFrameService.getIntersectionReportDate(stockCodeF, stockCodeS, reportDate);
        String quarterlyPeriodS = ReportPeriodUtils.convertQuarterlyPeriod(reportDateS);

        StockReportInfo infoF = this.analyFrameService.fetchStockReportData(stockCodeF, quarterlyPeriod);
        StockReportInfo infoS = this.analyFrameService.fetchStockReportData(stockCodeS, quarterlyPeriodS);
        // Either lookup returning null ends the action here, before the relief card or the report
        // start are sent.
        if (infoF == null || infoS == null) {
            Map<String, String> errorMap = new HashMap<>();
            errorMap.put("error", "Failed to fetch data for stock code: " + stockCodeF);
            return errorMap;
        }
        String stockNameF = infoF.getStockName();
        String stockNameS = infoS.getStockName();
        // 首次推送提示消息
        ReliefCard card = getReliefCard(stockNameF, stockNameS, quarterlyPeriod);
        // The card title uses the first company's period for both names. An unrecognised period
        // throws from getReliefCard before this push, so no card is sent in that case.
        MessageManager.pushReliefCard(card);
        // 提示消息下发
        FileCoverText fileCoverText = new AnalyFramePlugin().genCoverTitle(infoF, infoS, quarterlyPeriod);
        String waitingMsg = ResManagerCustom.loadKDString("正在为你生成一份完整的财务对标分析报告", "AnalyFramePlugin_0",
            "laver-dfa-agent");
        // The waiting message and cover are sent before the slower loading below, so the report
        // has started even if that loading later fails.
        super.startDocReport(waitingMsg, fileCoverText);

        Map<String, String> map = new HashMap<>();

        // Keys ending in F describe the first company and keys ending in S the second; the
        // industry text comes from getIndustryNameWithStock.
        map.put("stockNameF", infoF.getStockName());
        map.put("industryF", infoF.getIndustryNameWithStock());

        map.put("stockNameS", infoS.getStockName());
        map.put("industryS", infoS.getIndustryNameWithStock());

        logger.info("GetPKFinDataPlugin stockNameF:{}，industryF:{}，stockNameS:{},industryS:{}", infoF.getStockName(),
            infoF.getIndustryNameWithStock(), infoS.getStockName(), infoS.getIndustryNameWithStock());

        // 构造分析基础说明
        String recordingCurrencyF = fiQuotaOpenService.getRecordingCurrency(stockCodeF);
        String recordingCurrencyS = fiQuotaOpenService.getRecordingCurrency(stockCodeS);
        // Each period name uses that company's own accounting date, so two companies in the same
        // quarter can still get differently worded names.
        String periodNameF = this.convertQuarterlyPeriod(stockCodeF, quarterlyPeriod);
        String periodNameS = this.convertQuarterlyPeriod(stockCodeS, quarterlyPeriodS);
        String basisNote = analyFrameService.generateAnalysisBasisNoteFromPk(stockNameF, stockNameS, recordingCurrencyF,
            recordingCurrencyS, periodNameF, periodNameS);
        // Needs a current ChatContext; the note is stored under its process id rather than
        // returned in the map.
        CallBackUtils.cacheAnalysisBasisNote(ChatContext.getCurrent().getProcessId(), basisNote);
        // From here on any exception is logged and swallowed, so the caller gets a map with names
        // and industries but without whichever keys were not yet filled.
        try {
            AnalysisFramework analysisFrameworkF =
                AnalysisFramework.create().setStockCode(infoF.getStockCode()).setStockName(infoF.getStockName())
                    .setIndustry(infoF.getIndustryNameWithStock()).setQuarterlyPeriod(quarterlyPeriod)
                    .setFinRptDocDirectoryDAO(finRptDocDirectoryDAO)
                    .setFinRptDocumentService(finRptDocumentService).build();

            AnalysisFramework analysisFrameworkS =
                AnalysisFramework.create().setStockCode(infoS.getStockCode()).setStockName(infoS.getStockName())
                    .setIndustry(infoS.getIndustryNameWithStock()).setQuarterlyPeriod(quarterlyPeriodS)
                    .setFinRptDocDirectoryDAO(finRptDocDirectoryDAO)
                    .setFinRptDocumentService(finRptDocumentService).build();

            // Defaults to 50000 when the setting is absent; a non-numeric value throws
            // NumberFormatException, which the catch below absorbs, leaving every background key
            // unset.
            int llmInputLimit = Integer
                .parseInt(SysConfigServiceHelper.getConfigValue("max_frc_capability_input_length", "50000"));

            String firstBackground = analysisFrameworkF.getBackground(llmInputLimit);
            String secondBackground = analysisFrameworkS.getBackground(llmInputLimit);

            map.put("backgroundF", firstBackground);
            // The second company's background goes under "backgrounds", not under a key ending in
            // capital S.
            map.put("backgrounds", secondBackground);

            logger.info("GetPKFinDataPlugin firstBackground：{},secondBackground：{}", firstBackground, secondBackground);

            // The last argument picks the variant: false fills indexdataF/S, true fills
            // q_indexdataF/S, and null is passed for the introductions.
            String firstBackgroundQuota = abilityCycleService.loadBackgroundQuota(DEFAULT_CAPACITY, analysisFrameworkF,
                TaskFlowTypeEnum.QUARTERLY_PK, false);
            String secondBackgroundQuota = abilityCycleService.loadBackgroundQuota(DEFAULT_CAPACITY, analysisFrameworkS,
                TaskFlowTypeEnum.QUARTERLY_PK, false);

            String firstBackgroundQQuota = abilityCycleService.loadBackgroundQuota(DEFAULT_CAPACITY, analysisFrameworkF,
                TaskFlowTypeEnum.QUARTERLY_PK, true);
            String secondBackgroundQQuota = abilityCycleService.loadBackgroundQuota(DEFAULT_CAPACITY, analysisFrameworkS,
                TaskFlowTypeEnum.QUARTERLY_PK, true);

            map.put("indexdataF", firstBackgroundQuota);
            map.put("indexdataS", secondBackgroundQuota);

            map.put("q_indexdataF", firstBackgroundQQuota);
            map.put("q_indexdataS", secondBackgroundQQuota);
            logger.info("GetPKFinDataPlugin firstBackgroundQuota：{},secondBackgroundQuota：{}", firstBackgroundQuota,
                secondBackgroundQuota);
            // Introductions reuse loadBackgroundQuota with COMPANY_INTRODUCE as the ability name
            // and a null variant flag.
            map.put("introduceF", abilityCycleService.loadBackgroundQuota(COMPANY_INTRODUCE, analysisFrameworkF,
                TaskFlowTypeEnum.QUARTERLY_PK, null));
            map.put("introduceS", abilityCycleService.loadBackgroundQuota(COMPANY_INTRODUCE, analysisFrameworkS,
                TaskFlowTypeEnum.QUARTERLY_PK, null));

        } catch (Exception e) {
            logger.error("GetPKFinDataPlugin loadBackgroundQuota error", e);
        }
        return map;
    }

    /**
     * Builds the display name for a quarterly period from the stock's accounting date. For "1231"
     * it returns PeriodUtil.std2text of the period; for any other value, including null, it
     * returns the fiscal-year text followed by the start and end dates from calculatePeriodDates,
     * in the form fiscalYear(start至end).
     */
    String convertQuarterlyPeriod(String stockCode, String quarterlyPeriod) {
        String accountingDate = fiQuotaOpenService.getAccountingDate(stockCode);
        if (!"1231".equals(accountingDate)) {
            Pair<String, String> pair = ReportPeriodUtils.calculatePeriodDates(accountingDate, quarterlyPeriod);
            String fiscalYear = PeriodUtil.std2textFromFiscalYear(quarterlyPeriod, FiPeriodTypeEnum.QUARTERLY.getValue());
            return fiscalYear + "(" + pair.getKey() + "至" + pair.getValue() + ")";
        } else {
            return PeriodUtil.std2text(quarterlyPeriod, FiPeriodTypeEnum.QUARTERLY.getValue());
        }
    }

    /**
     * Builds cover text: main title "nameF VS nameS", a subtitle from the period template filled
     * with the year, a footer flag and a stock code line. For "2023-02" the subtitle uses
     * AnalyFramePlugin_2 with 2023. A period without "-" throws ArrayIndexOutOfBoundsException,
     * and a suffix outside 01 to 04 throws KDBizException.
     */
    private FileCoverText genCoverTitle(StockReportInfo infoF, StockReportInfo infoS, String quarterlyPeriod) {
        String[] split = quarterlyPeriod.split("-");
        String period = split[1];
        String msgTemplate;
        switch (period) {
            case "01":
                msgTemplate = ResManagerCustom.loadKDString("%1$s年一季度对比分析", "AnalyFramePlugin_1", "laver-dfa-agent");
                break;
            case "02":
                msgTemplate = ResManagerCustom.loadKDString("%1$s年中期对比分析", "AnalyFramePlugin_2", "laver-dfa-agent");
                break;
            case "03":
                msgTemplate = ResManagerCustom.loadKDString("%1$s年三季度对比分析", "AnalyFramePlugin_3", "laver-dfa-agent");
                break;
            case "04":
                msgTemplate = ResManagerCustom.loadKDString("%1$s年度对比分析", "AnalyFramePlugin_4", "laver-dfa-agent");
                break;
            default:
                throw new KDBizException("quarterlyPeriod error " + quarterlyPeriod);
        }

        msgTemplate = String.format(msgTemplate, split[0]);
        FileCoverText fileCoverText = new FileCoverText();
        fileCoverText.setMainTitle(infoF.getStockName() + " VS " + infoS.getStockName());
        fileCoverText.setSubTitle(msgTemplate);
        fileCoverText.setHasFooter(true);
        // 设置封面个股信息
        StockType infoFStockType = StockType.getByValue(infoF.getStockType());
        StockType infoSStockType = StockType.getByValue(infoS.getStockType());

        // A stock type that StockType does not recognise gives an empty tag, so the code line then
        // starts with a space, as in " codeF | tag codeS".
        String infoFCountryTag = infoFStockType == null ? "" : infoFStockType.getCountryTag();
        String infoSCountryTag = infoSStockType == null ? "" : infoSStockType.getCountryTag();

        String stockCodeText =
                infoFCountryTag + " " + infoF.getStockCode() + " | " + infoSCountryTag + " " + infoS.getStockCode();
        fileCoverText.setStockCodeText(stockCodeText);

        return fileCoverText;
    }

    /**
     * stockNameS receives the second stock's name from invokeAction. Period rules match
     * genCoverTitle, and the second name and the year are joined with no separator.
     */
    private ReliefCard getReliefCard(String stockNameF, String stockNameS, String quarterlyPeriod) {
        String[] split = quarterlyPeriod.split("-");
        String period = split[1];
        String msgTemplate = "";
        switch (period) {
            case "01":
                msgTemplate =
                    ResManagerCustom.loadKDString("%1$s PK %2$s%3$s年一季度对比报告", "AnalyFramePlugin_5", "laver-dfa-agent");
                break;
            case "02":
                msgTemplate =
                    ResManagerCustom.loadKDString("%1$s PK %2$s%3$s年中期对比报告", "AnalyFramePlugin_6", "laver-dfa-agent");
                break;
            case "03":
                msgTemplate =
                    ResManagerCustom.loadKDString("%1$s PK %2$s%3$s年三季度对比报告", "AnalyFramePlugin_7", "laver-dfa-agent");
                break;
            case "04":
                msgTemplate =
                    ResManagerCustom.loadKDString("%1$s PK %2$s%3$s年度对比报告", "AnalyFramePlugin_8", "laver-dfa-agent");
                break;
            default:
                throw new KDBizException("quarterlyPeriod error " + quarterlyPeriod);
        }
        // Arguments fill the template in order: first name, second name, then year, so "A", "B"
        // and "2023" with period 01 give "A PK B2023年一季度对比报告".
        msgTemplate = String.format(msgTemplate, stockNameF, stockNameS, split[0]);
        ReliefCard reliefCard = new ReliefCard();
        reliefCard.setTitle(msgTemplate);
        return reliefCard;
    }

}
