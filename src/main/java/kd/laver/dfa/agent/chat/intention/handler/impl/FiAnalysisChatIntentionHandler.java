/*
 * Answers a user's follow-up question about a listed company's financial report, in the
 * background, and hands the final analysis to an asynchronous model call. The company comes from
 * the session's first saved scenario record, and its latest shown report period anchors both
 * prompts. Metric names configured with issend set are narrowed by edit distance to the user's
 * text. A synchronous model call then picks report periods and metric names as JSON. Those names
 * are mapped to metric numbers, their values are fetched per period with units attached, and the
 * result goes into the analysis prompt.
 */
package kd.laver.dfa.agent.chat.intention.handler.impl;

import com.alibaba.excel.util.DateUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.laver.dfa.agent.agents.fireport.prompt.PromptService;
import kd.laver.dfa.agent.chat.entity.intention.IntentionData;
import kd.laver.dfa.agent.chat.intention.handler.AbstractChatIntentionHandler;
import kd.laver.dfa.business.entity.vo.ReportDateVO;
import kd.laver.dfa.business.fin.IbaCommonService;
import kd.laver.dfa.business.fin.impl.IbaCommonServiceImpl;
import kd.laver.dfa.common.chat.MessageManager;
import kd.laver.dfa.common.chat.entity.ChatContext;
import kd.laver.dfa.common.chat.entity.ChatRequest;
import kd.laver.dfa.common.chat.message.MessageData;
import kd.laver.dfa.common.chat.message.ReliefCard;
import kd.laver.dfa.common.chat.session.ChatSessionService;
import kd.laver.dfa.common.chat.session.impl.ChatSessionServiceImpl;
import kd.laver.dfa.common.entity.CodeName;
import kd.laver.dfa.common.entity.json.JsonObject;
import kd.laver.dfa.common.enums.PromptEnum;
import kd.laver.dfa.common.llm.CosmicGaiServiceHelper;
import kd.laver.dfa.common.threads.ThreadPoolHolder;
import kd.laver.dfa.common.user.UserCtx;
import kd.laver.dfa.common.utils.CollectionUtils;
import kd.laver.dfa.common.utils.EditDistanceCalculator;
import kd.laver.dfa.common.utils.LlmContentExtractUtils;
import kd.laver.dfa.common.utils.NumberUtil;
import kd.laver.dfa.common.utils.StockCodeUtils;
import kd.laver.dfa.io.entity.scenario.IOScenarioUserRecord;
import kd.laver.dfa.io.entity.scenario.condition.IOFinRptAnalysisCondition;
import kd.laver.dfa.io.service.IOScenarioUserRecordService;
import kd.laver.dfa.io.service.impl.IOScenarioUserRecordServiceImpl;
import kd.laver.dfa.is.fin.data.service.ListedCompanyService;
import kd.laver.dfa.is.fin.data.service.impl.ListedCompanyServiceImpl;
import kd.laver.dfa.is.report.pojo.model.item.FiRptItem;
import kd.laver.dfa.is.report.service.FiQuotaOpenService;
import kd.laver.dfa.is.report.service.FiRptItemOpenService;
import kd.laver.dfa.is.report.service.impl.FiQuotaOpenServiceImpl;
import kd.laver.dfa.is.report.service.impl.FiRptItemOpenServiceImpl;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Turns one chat request into two model calls, metric selection and analysis, using only the
 * payload and session id of the request; intentionData is not read.
 */
public class FiAnalysisChatIntentionHandler extends AbstractChatIntentionHandler {
    private static final Log logger = LogFactory.getLog(FiAnalysisChatIntentionHandler.class);

    private final FiRptItemOpenService fiRptItemOpenService = new FiRptItemOpenServiceImpl();
    private final IbaCommonService ibaCommonService = new IbaCommonServiceImpl();
    private final FiQuotaOpenService fiQuotaOpenService = new FiQuotaOpenServiceImpl();
    private final EditDistanceCalculator editDistanceCalculator = new EditDistanceCalculator();
    private final ChatSessionService sessionService = new ChatSessionServiceImpl();
    private final PromptService promptService = new PromptService();
    private static final long R1_ID = PromptEnum.DEEP_R1_COMMON_PROMPT.getPromptId();
    /**
     * Prompt id used by both model calls in doHandle.
     */
    private static final long QW_ID = PromptEnum.DEEP_R1_GENHTML_PROMPT.getPromptId();
    private ListedCompanyService listedCompanyService = new ListedCompanyServiceImpl();

    @Override
    public void doHandle(ChatRequest chatRequest, IntentionData intentionData) {
        // The whole flow runs on FRF_ASYNC_POOL with the caller's RequestContext, so doHandle
        // returns before any answer exists. Failures reach the user only through pushError: a
        // missing record or report period stops with its own message, anything else in the outer
        // catch.
        Runnable runnable = () -> {
            try {
                logger.info("FiAnalysisChatIntentionHandler_start:{}", chatRequest.getSessionId());
                // A non-numeric session id throws here and ends in the generic error pushed by the
                // outer catch.
                long sessionId = Long.parseLong(chatRequest.getSessionId());
                String processId = chatRequest.getProcessId();
                String userChat = chatRequest.getPayload();
                // Records the user's text in the session process before any lookup, so it is
                // logged even when a later step fails.
                sessionService.chatProcess(sessionId, processId, new MessageData(userChat));

                // 查询历史对话记录
                IOScenarioUserRecordService historyService = new IOScenarioUserRecordServiceImpl();
                List<IOScenarioUserRecord> records = historyService.queryRecord(sessionId);
                // 校验records
                if (records == null || records.isEmpty()) {
                    MessageManager.pushError("查询历史纪录异常");
                    return;
                }

                // Only the first record is used, and its condition is cast to the
                // financial-analysis condition type; a record of any other scenario type throws
                // and ends in the outer catch.
                IOScenarioUserRecord ioScenarioUserRecord = records.get(0);
                IOFinRptAnalysisCondition condition = (IOFinRptAnalysisCondition) ioScenarioUserRecord.getScenarioCondition();
                // The converted code is used for the company lookup, the report date and the quota
                // query, so all three agree on one key.
                String stockCode = StockCodeUtils.reverseHkStockCodeConvert(condition.getStockCode());
                // An empty lookup result makes get(0) throw, which reaches the outer catch rather
                // than a specific message.
                String stockName = listedCompanyService.getCompanyInfoByStockCodes(Collections.singletonList(stockCode)).get(0).getStockName();
                // Null means there are no report dates for the stock or none is marked to show;
                // either way no model call is made.
                String newreportDate = getNeweastReportDate(stockCode);
                if (newreportDate == null) {
                    MessageManager.pushError("追问公司数据查询异常");
                    return;
                }
                // 从bos平台中获取指标配置
                DynamicObject[] metricRows = BusinessDataServiceHelper.load("global_stock_metric",
                        "name, issend, number",
                        new QFilter[]{new QFilter("issend", "=", true)});
                // Name to number, used to resolve the names the model returns; if two rows share a
                // name, the later row wins.
                Map<String, String> metricMap = new LinkedHashMap<>();
                // Number to name, used after the value lookup to key the results by readable names
                // again.
                Map<String, String> number2NameMap = new LinkedHashMap<>();
                Arrays.stream(metricRows).forEach(dynamicObject -> metricMap.put(dynamicObject.getString("name"), dynamicObject.getString("number")));
                Arrays.stream(metricRows).forEach(dynamicObject -> number2NameMap.put(dynamicObject.getString("number"), dynamicObject.getString("name")));
                // 挑选出指标
                List<String> nameList = new ArrayList<>();
                // Candidate list for the distance match, in load order; duplicate names are kept
                // here.
                Arrays.stream(metricRows).forEach(dynamicObject -> nameList.add(dynamicObject.getString("name")));

                ReliefCard reliefCard = new ReliefCard();
                reliefCard.setTitle("当前问题的解答");
                // The card is pushed before either model call, so the user sees the answer header
                // while the work continues.
                MessageManager.pushReliefCard(reliefCard);
                // At most 50 names closest to the user's text; they reach the prompt as a list's
                // toString, for example [A, B].
                List<String> topNClosestStrings = editDistanceCalculator.findTopNClosestMetrics(userChat, nameList, 50);

                // 从询问大模型问题需要分析的指标
                String selectMetricPrompt = promptService.getSelectMetricPrompt(userChat, topNClosestStrings.toString(), DateUtils.format(new Date(), "yyyy-MM-dd"), newreportDate);
                // Blocking call; the empty anonymous map passes no extra parameters.
                String response = CosmicGaiServiceHelper.syncCallLlm(selectMetricPrompt, QW_ID, new LinkedHashMap<String, Object>() {
                });

                // Starts empty so that a reply without parsable JSON leaves no periods and no
                // metrics instead of failing.
                Map<String, List<String>> dateToMetricsMap = new HashMap<>();

                logger.info("追问——追问提示词:{}", selectMetricPrompt);
                logger.info("追问——追问结果:{}", response);
                try {
                    dateToMetricsMap = JSON.parseObject(LlmContentExtractUtils.extractJson(response),
                            new TypeReference<Map<String, List<String>>>() {
                            });
                } catch (Exception e) {
                    logger.error("追问——大模型返回json异常，原始结果：{}", response, e);
                }

                Set<String> metricNumbers = new HashSet<>();
                List<String> periods = new ArrayList<>();
                // Guards against a null parse result; the keys become the periods and every listed
                // name is resolved to its number.
                if (Objects.nonNull(dateToMetricsMap)) {
                    periods = new ArrayList<>(dateToMetricsMap.keySet());
                    // For example {P1:[A,B], P2:[B]} yields periods [P1, P2] and the numbers of A
                    // and B; every period is later queried for every number, not only those paired
                    // with it.
                    dateToMetricsMap.values().forEach(metricList -> metricList.forEach(metricName -> metricNumbers.add(metricMap.get(metricName))));
                }

                Map<String, Map<String, String>> metricValue = getMetricValue(stockCode, periods, metricNumbers);
                Map<String, String> metricUnit = getMetricUnit(new ArrayList<>(metricNumbers));

                // Result is period to metric name to display text, ready to be serialized into the
                // analysis prompt.
                Map<String, Map<String, String>> nameMetricMap = transformMetricValues(number2NameMap, metricValue, metricUnit);

                // 询问大模型分析
                String analysePrompt = promptService.getAnalysePrompt(stockName, userChat, JSON.toJSONString(nameMetricMap), newreportDate);
                logger.info("追问——追问第三问提示词:{}",analysePrompt);

                JsonObject callBackInfo = new JsonObject();
                callBackInfo.put("cloudId", "laver");
                callBackInfo.put("appId", "dfa");
                callBackInfo.put("serviceName", "MetricAnalysisCallbackService");
                callBackInfo.put("methodName", "onCallback");
                // The answer is not read here; this returns only the session id of the model call,
                // and the callback info built above goes along with the prompt.
                String cosmicSessionId = CosmicGaiServiceHelper.asyncCallLlm(analysePrompt, callBackInfo, new LinkedHashMap<String, String>() {
                }, QW_ID, true);
                // Runs on the pool thread, which reads RequestContext and UserCtx from the context
                // passed to execute below.
                ChatContext.create(RequestContext.get().getRequestId(), UserCtx.get().getUserId(), cosmicSessionId, chatRequest);

            } catch (Exception e) {
                logger.error("追问——FiAnalysisChatIntentionHandler_error:{}", ExceptionUtils.getStackTrace(e));
                MessageManager.pushError("智能体异常，请联系系统管理员处理");
            }
        };
        // Passing the current RequestContext lets the pooled task read it through
        // RequestContext.get.
        ThreadPoolHolder.FRF_ASYNC_POOL.execute(runnable, RequestContext.get());
    }

    /**
     * No agent parameters are needed for this intention, so an empty map is returned.
     */
    @Override
    protected Map<String, String> loadInvokeAgentParams(ChatRequest chatRequest, IntentionData intentionData) {
        return new LinkedHashMap<>();
    }

    /**
     * Returns metric number to unit from the metric configuration; empty or null input returns an
     * empty map without querying, and numbers with no row are simply absent.
     */
    public Map<String, String> getMetricUnit(List<String> metricNumbers) {
        Map<String, String> metricUnit = new HashMap<>();
        if (metricNumbers == null || metricNumbers.size() == 0) {
            return new HashMap<>();
        }
        Arrays.stream(BusinessDataServiceHelper.load("global_stock_metric",
                        "unit,number",
                        new QFilter[]{new QFilter("number", "in", metricNumbers)}))
                .forEach(dynamicObject -> metricUnit.put(dynamicObject.getString("number"),
                        dynamicObject.getString("unit")));
        return metricUnit;
    }

    /**
     * Returns the period code of the first report date with isShow set, in the order the service
     * gives; null when the list is empty or none is shown.
     */
    public String getNeweastReportDate(String stockCode) {
        List<ReportDateVO> stockReportDisclosure = ibaCommonService.getReportDate(Collections.singletonList(new CodeName(stockCode, "")));
        if (CollectionUtils.isEmpty(stockReportDisclosure)) return null;
        Optional<ReportDateVO> first = stockReportDisclosure.stream().filter(ReportDateVO::getIsShow).findFirst();
        if (!first.isPresent()) return null;
        return first.get().getPeriodCode();
    }

    /**
     * Builds period to metric number to value for one stock, dropping values that are missing or
     * equal to "0"; each requested period gets an entry, possibly empty. For example periods [P1],
     * numbers {m1, m2} and data P1 {m1:"5"} give {P1:{m1:"5"}}.
     */
    public Map<String, Map<String, String>> getMetricValue(String stockCode, List<String> periods, Set<String> metricNumbers) {
        List<FiRptItem> llmItems = fiRptItemOpenService.getLLMItems(new ArrayList<>(metricNumbers));
        // Only a null item list stops early; an empty one still queries quota data.
        if (llmItems == null) return new HashMap<>();
        Map<String, Map<String, Map<String, String>>> quotaDataValues = fiQuotaOpenService.getGlobalQuotaData(new ArrayList<>(Collections.singletonList(stockCode)), periods, llmItems);
        logger.info("QuotaDataValues:{}", quotaDataValues);

        HashMap<String, Map<String, String>> period2ValueMap = new HashMap<>();
        // The outer key of the quota data is the stock code; a missing stock leaves every period
        // with an empty map.
        Map<String, Map<String, String>> num2Map = quotaDataValues.getOrDefault(stockCode, new HashMap<>());
        logger.info("num2Map:{}", num2Map);

        for (String period : periods) {
            Map<String, String> metric2ValueMap = new HashMap<>();
            for (String metricNumber : metricNumbers) {
                Map<String, String> innerMap = num2Map.get(period);
                String value = (innerMap != null) ? innerMap.getOrDefault(metricNumber, "0") : "0";
                // An exact string comparison, so only the literal "0" is dropped, whether found or
                // defaulted.
                if (!value.equals("0")) {
                    metric2ValueMap.put(metricNumber, value);
                }
            }
            period2ValueMap.put(period, metric2ValueMap);
        }
        return period2ValueMap;
    }

    /**
     * Replaces metric numbers with names and adds units: numbers with no name are dropped, "元"
     * amounts are reformatted, and any other unit is appended as text.
     */
    public static Map<String, Map<String, String>> transformMetricValues(
            Map<String, String> number2NameMap,
            Map<String, Map<String, String>> metricValue,
            Map<String, String> metricUnit) {

        // 如果输入为 null 或为空，直接返回一个空的 Map
        if (metricValue == null || metricValue.isEmpty()) {
            return new HashMap<>();
        }

        Map<String, Map<String, String>> transformedMetricValue = new HashMap<>();

        metricValue.forEach((reportPeriod, innerCodeValueMap) -> {
            Map<String, String> innerNameValueMap = new HashMap<>();

            innerCodeValueMap.forEach((indicatorCode, indicatorValue) -> {
                // 根据指标编码查找指标名称
                String indicatorName = number2NameMap.get(indicatorCode);

                if (indicatorName != null) {
                    // 如果有对应的指标名称，则添加到新结构中
                    if ("元".equals(metricUnit.get(indicatorCode))) {
                        // A value that BigDecimal cannot parse throws here, and the exception
                        // propagates out of this method.
                        indicatorValue = NumberUtil.convertAmountShow(new BigDecimal(indicatorValue), "元");
                        innerNameValueMap.put(indicatorName, indicatorValue);
                    } else {
                        // For example value 12.5 with unit % gives 12.5%; a number with no unit
                        // row gets the text null appended, since string concatenation renders a
                        // null reference that way.
                        innerNameValueMap.put(indicatorName, indicatorValue + metricUnit.get(indicatorCode));
                    }
                }
            });

            // 将转换后的内部 Map 添加到新结构中
            transformedMetricValue.put(reportPeriod, innerNameValueMap);
        });

        // Periods whose metrics all lacked names still appear, mapped to empty maps.
        return transformedMetricValue;
    }
}
