/*
 * Gathers quarterly financial data for one stock and produces a short LLM-written report for the
 * chat. invokeAction first checks stockCode and reportDate and turns reportDate into a year-period
 * string. It then fetches the stock info, pushes a title card, registers the PDF brief report and
 * loads three background quota texts into an AnalysisFramework. Next it caches an analysis-basis
 * note and runs the short-report LLM call on a pool thread, blocking until that call finishes.
 * getReliefCard and genCoverTitle both split the period on "-" and accept only period codes 01 to
 * 04.
 */
package kd.laver.dfa.agent.action.fireportanalysis;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.agent.action.AbstractAgentActionPlugin;
import kd.laver.dfa.agent.chat.business.ChatDataManager;
import kd.laver.dfa.agent.mservice.workflow.utils.CallBackUtils;
import kd.laver.dfa.business.entity.fireportanalysis.StockReportInfo;
import kd.laver.dfa.business.entity.vo.AnalysisFramework;
import kd.laver.dfa.business.fireport.AbilityCycleService;
import kd.laver.dfa.business.fireport.AnalyFrameService;
import kd.laver.dfa.business.utils.LlmOutputUtils;
import kd.laver.dfa.common.chat.MessageManager;
import kd.laver.dfa.common.chat.entity.ChatContext;
import kd.laver.dfa.common.chat.message.ReliefCard;
import kd.laver.dfa.common.files.model.FileCoverText;
import kd.laver.dfa.common.llm.CosmicGaiServiceHelper;
import kd.laver.dfa.common.request.ResManagerCustom;
import kd.laver.dfa.common.threads.ThreadPoolHolder;
import kd.laver.dfa.common.utils.Pair;
import kd.laver.dfa.common.utils.SysConfigServiceHelper;
import kd.laver.dfa.is.fin.document.dao.FinRptDocDirectoryDAO;
import kd.laver.dfa.is.fin.document.service.FinRptDocumentService;
import kd.laver.dfa.is.fin.document.service.impl.FinRptDocumentServiceImpl;
import kd.laver.dfa.is.report.enums.StockType;
import kd.laver.dfa.is.report.enums.TaskFlowTypeEnum;
import kd.laver.dfa.is.report.service.FiQuotaOpenService;
import kd.laver.dfa.is.report.service.impl.FiQuotaOpenServiceImpl;
import kd.laver.dfa.is.report.utils.ReportPeriodUtils;

public class GetFinDataPlugin extends AbstractAgentActionPlugin{

    /**
     * Shared static service. genCoverTitle uses it for the natural-year flag, and invokeAction
     * uses it for the accounting date, the natural-year flag and the recording currency.
     */
    public static FiQuotaOpenService fiQuotaOpenService = new FiQuotaOpenServiceImpl();
    private final static Log logger = LogFactory.getLog(GetFinDataPlugin.class);

    private final AbilityCycleService abilityCycleService = new AbilityCycleService();
    private final AnalyFrameService analyFrameService = new AnalyFrameService();
    /**
     * 默认能力项-季报指标
     */
    private static final String DEFAULT_CAPACITY = "季报指标";

    private static final String COMPANY_INTRODUCE = "公司信息";
    private final FinRptDocDirectoryDAO finRptDocDirectoryDAO = new FinRptDocDirectoryDAO();
    private final FinRptDocumentService finRptDocumentService = new FinRptDocumentServiceImpl();

    /**
     * The async report task chooses between these two prompt ids by chat language: zh_CN uses the
     * Chinese one, and every other language uses the English one.
     */
    private static final Long PROMPT_ID_CHINESE_FINANCIAL_REPORT = 2238599193792877568L;
    private static final Long PROMPT_ID_ENGLISH_FINANCIAL_REPORT = 2214729317655522304L;

    /**
     * 根据传入的动作和参数生成并获取相应的财务数据报告
     * 
     * @param action 操作类型，用于确定执行的具体操作
     * @param map 包含股票代码和报告日期等信息的参数映射
     * @return 返回包含股票名称、行业、季度报告数据、介绍和财务指标解读等的结果映射；参数缺失或取数失败时返回包含 error 的映射
     */
    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> map) {
        // Filled step by step. If quota loading fails, it is still returned without the quota
        // keys.
        Map<String, String> result = new HashMap<>();
        String stockCode = map.get("stockCode");
        String reportDate = map.get("reportDate");
        logger.info("GetFinDataPluginLog stockCode: " + stockCode + ", reportDate: " + reportDate);
        // Null or empty inputs return an error-only map before any card is pushed or any report is
        // started.
        if (stockCode == null || stockCode.isEmpty() || reportDate == null || reportDate.isEmpty()) {
            Map<String, String> errorMap = new HashMap<>();
            errorMap.put("error", "Missing required parameters: stockCode or reportDate");
            logger.error("GetFinDataPluginLog Missing required parameters: stockCode or reportDate");
            return errorMap;
        }

        // 查询对应的季度周期
        String quarterlyPeriod = ReportPeriodUtils.convertQuarterlyPeriod(reportDate);

        StockReportInfo info = analyFrameService.fetchStockReportData(stockCode, quarterlyPeriod);
        if (info == null) {
            Map<String, String> errorMap = new HashMap<>();
            errorMap.put("error", "Failed to fetch data for stock code: " + stockCode);
            logger.error("GetFinDataPluginLog Failed to fetch data for stock code:{}", stockCode);
            return errorMap;
        }


        String stockName = info.getStockName();
        // Pushed before any quota loading or LLM call starts.
        ReliefCard card = getReliefCard(stockName, quarterlyPeriod);
        MessageManager.pushReliefCard(card);

        FileCoverText fileCoverText = genCoverTitle(info, quarterlyPeriod);
        // Start the document report
        String waitingMsg = ResManagerCustom.loadKDString("正在为你生成一份完整的财务分析报告", "SingleAnalyFramePlugin_0", "laver-dfa-agent");
        // The brief report is cached only when a chat context is current; otherwise this call does
        // nothing.
        super.startDocReport(waitingMsg, fileCoverText);

        result.put("stockName", info.getStockName());
        result.put("industry", info.getIndustryNameWithStock());

        logger.info("GetFinDataPluginLog stockName:{},"
            + "industry:{},introduce:{}", info.getStockName(), info.getIndustryNameWithStock(), result.get("introduce"));

        // This single framework instance is read by getBackground below and by the async report
        // task, so both see the same stock and period.
        AnalysisFramework framework = AnalysisFramework.create().setStockCode(info.getStockCode()).setStockName(info.getStockName()).setIndustry(info.getIndustryNameWithStock()).setQuarterlyPeriod(quarterlyPeriod).setFinRptDocDirectoryDAO(finRptDocDirectoryDAO).setFinRptDocumentService(finRptDocumentService)
                .build();
        // The three loads share one try block. If one throws, the loads after it are skipped,
        // their keys stay absent from the result and the error is only logged. The last argument
        // differs across the calls: false, null and true.
        try {
            String indexdata = abilityCycleService.loadBackgroundQuota(DEFAULT_CAPACITY, framework, TaskFlowTypeEnum.QUARTERLY_ANALYSIS, false);
            String introduce = abilityCycleService.loadBackgroundQuota(COMPANY_INTRODUCE, framework, TaskFlowTypeEnum.QUARTERLY_ANALYSIS, null);
            String q_indexdata = abilityCycleService.loadBackgroundQuota(DEFAULT_CAPACITY, framework, TaskFlowTypeEnum.QUARTERLY_ANALYSIS, true);
            result.put("indexdata", indexdata);
            result.put("introduce", introduce);
            result.put("q_indexdataF", q_indexdata);
            logger.info("GetFinDataPluginLog introduce：{}, indexdata：{}", introduce, indexdata);
        } catch (Exception e) {
            logger.error("GetFinDataPluginLog loadBackgroundQuota error", e);
        }
        // The limit comes from the system config, with "60000" as the default. A non-numeric
        // config value makes parseInt throw, and that exception is not caught here.
        int llmInputLimit = Integer.parseInt(SysConfigServiceHelper.getConfigValue("max_fra_capability_input_length", "60000"));
        String finalBackgroundPdf = framework.getBackground(llmInputLimit);
        result.put("background", finalBackgroundPdf);

        // 生成分析基准说明
        String accountingDate = fiQuotaOpenService.getAccountingDate(stockCode);
        // The pair holds the period's start date as its key and its end date as its value. Both
        // are passed to the basis-note generator together with the currency, the natural-year flag
        // and the accounting date.
        Pair<String, String> periodStartEndDate = ReportPeriodUtils.calculatePeriodDates(accountingDate, quarterlyPeriod);
        boolean isCivilYear = fiQuotaOpenService.getIsNatureYear(stockCode);
        String recordingCurrency = fiQuotaOpenService.getRecordingCurrency(stockCode);
        String basisNote = analyFrameService.generateAnalysisBasisNoteFromAnalysis(recordingCurrency, isCivilYear, accountingDate, quarterlyPeriod, periodStartEndDate.getKey(), periodStartEndDate.getValue());
        // Cached under the same process id that startDocReport uses for the brief report.
        CallBackUtils.cacheAnalysisBasisNote(ChatContext.getCurrent().getProcessId(), basisNote);

        // The caller's RequestContext is passed along with the task. Inside the task, any
        // exception is logged and an empty string is returned, so the future always completes
        // normally.
        Future<String> reportFuture = ThreadPoolHolder.FI_REPORT_FIN_RPT_LLM_POOL.submit(() -> {
            try {
                String markdownReportData = abilityCycleService.loadBackgroundQuota("财报分析简报", framework, TaskFlowTypeEnum.QUARTERLY_ANALYSIS, null);
                HashMap<String, Object> tParams = new HashMap<>();
                tParams.put("companyname", framework.getStockName());
                tParams.put("reportdata", markdownReportData);
                // Runs on a pool thread but reads the chat language through
                // ChatContext.getCurrent().
                Long promptId = ChatContext.getCurrent().getLang().equals(Lang.zh_CN) ? PROMPT_ID_CHINESE_FINANCIAL_REPORT : PROMPT_ID_ENGLISH_FINANCIAL_REPORT;

                logger.info("companyname:{},promptId:{},markdownReportData:{}", framework.getStockName(), promptId, markdownReportData);

                // The think tag is removed from the raw LLM output first. The report title in the
                // remaining text is then replaced using the cover text.
                return LlmOutputUtils.replaceRptTitle(fileCoverText, LlmOutputUtils.removeThinkTag(CosmicGaiServiceHelper.syncCallLlm("", promptId, tParams)));
            } catch (Exception e) {
                logger.error("short report gererate fail", e);
                return "";
            }
        }, RequestContext.get());

        try {
            // get() blocks with no timeout, so invokeAction returns only after the short report
            // finishes. An empty string from a failed generation is still passed to
            // addReportMessage.
            String report = reportFuture.get();
            ChatDataManager.addReportMessage(report);
            logger.info("short report:{}", report);
        } catch (Exception e) {
            logger.error("short report addReportMessage fail", e);
        }

        logger.info("GetFinDataPluginLog background：{}", finalBackgroundPdf);

        // On success the keys are stockName, industry, background and, when quota loading worked,
        // indexdata, introduce and q_indexdataF.
        return result;
    }

    /**
     * 根据股票名称和季度期间生成相应的提醒卡片
     * 
     * @param stockName 股票名称
     * @param quarterlyPeriod 季度期间字符串，格式为"年份-周期"
     * @return 提醒卡片对象，包含卡片的标题
     */
    private ReliefCard getReliefCard(String stockName, String quarterlyPeriod) {
        // split[0] is the year and split[1] the period code. A string without "-" makes split[1]
        // throw ArrayIndexOutOfBoundsException.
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
        // %1$s takes the stock name and %2$s the year. For example, stock "ABC" with "2023-02"
        // gives "ABC2023年中期分析报告".
        msgTemplate = String.format(msgTemplate, stockName, split[0]);
        ReliefCard reliefCard = new ReliefCard();
        reliefCard.setTitle(msgTemplate);
        return reliefCard;
    }

    /**
     * 根据给定的股份报告信息和季度期间生成文件封面文本
     * 
     * @param info 股份报告信息，包含股票名称、代码等
     * @param quarterlyPeriod 季度期间信息，格式为"年份-周期"，例如"2023-01"表示2023年第一季度
     * @return 返回包含文件封面信息的FileCoverText对象
     * @throws KDBizException 当季度期间信息不在预期的四个周期内时抛出
     */
    private FileCoverText genCoverTitle(StockReportInfo info, String quarterlyPeriod) {
        // 是否为自然年财年
        boolean isNatureyear = fiQuotaOpenService.getIsNatureYear(info.getStockCode());
        // Same "year-period" parsing and the same rejection of codes outside 01 to 04 as
        // getReliefCard.
        String[] split = quarterlyPeriod.split("-");
        String period = split[1];
        String msgTemplate = "";
        switch (period) {
            case "01":
                msgTemplate = ResManagerCustom.loadKDString("%1$s年一季度报告分析解读", "SingleAnalyFramePlugin_1", "laver-dfa-agent");
                // When the company's fiscal year is not the calendar year, each case replaces its
                // template with the fiscal-year wording.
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
        // Only the year is inserted here. For example, "2023-04" for a calendar-year company gives
        // "2023年度报告分析解读", and for a non-calendar-year company it gives "2023财年年报报告分析解读".
        msgTemplate = String.format(msgTemplate, split[0]);
        FileCoverText fileCoverText = new FileCoverText();
        // startDocReport joins this main title and the subtitle into the brief report title.
        fileCoverText.setMainTitle(info.getStockName());
        fileCoverText.setSubTitle(msgTemplate);
        fileCoverText.setHasFooter(true);
        StockType infoStockType = StockType.getByValue(info.getStockType());
        // An unknown stock type gives an empty tag, so the stock code text then starts with a
        // single space.
        String infoCountryTag = infoStockType == null ? "" : infoStockType.getCountryTag();
        fileCoverText.setStockCodeText(infoCountryTag+" "+info.getStockCode());
        return fileCoverText;
    }

}
