/*
 * Answers a chat question that compares two listed companies on financial metrics. On a pooled
 * thread it stores the user turn and reads the session's scenario record for the two stock codes.
 * It then finds their latest shown report period and narrows the sent metric catalogue by edit
 * distance. A synchronous model call picks periods and metrics as JSON. Those quota values are
 * fetched, relabelled with company names, metric names and units, and sent in an analysis prompt
 * to an asynchronous model call whose reply goes to a named callback service.
 */
package kd.laver.dfa.agent.chat.intention.handler.impl;

import com.alibaba.excel.util.DateUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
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
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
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
import kd.laver.dfa.io.entity.scenario.condition.IOFinRptPkCondition;
import kd.laver.dfa.io.service.IOScenarioUserRecordService;
import kd.laver.dfa.io.service.impl.IOScenarioUserRecordServiceImpl;
import kd.laver.dfa.is.fin.data.entity.IpoCompanyInfo;
import kd.laver.dfa.is.fin.data.service.ListedCompanyService;
import kd.laver.dfa.is.fin.data.service.impl.ListedCompanyServiceImpl;
import kd.laver.dfa.is.report.pojo.model.item.FiRptItem;
import kd.laver.dfa.is.report.service.FiQuotaOpenService;
import kd.laver.dfa.is.report.service.FiRptItemOpenService;
import kd.laver.dfa.is.report.service.impl.FiQuotaOpenServiceImpl;
import kd.laver.dfa.is.report.service.impl.FiRptItemOpenServiceImpl;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * @description: 比较财务意图处理器
 */
public class FiCompareChatIntentionHandler extends AbstractChatIntentionHandler {

    private static final Log logger = LogFactory.getLog(FiCompareChatIntentionHandler.class);
    private final FiRptItemOpenService fiRptItemOpenService = new FiRptItemOpenServiceImpl();
    private final FiQuotaOpenService fiQuotaOpenService = new FiQuotaOpenServiceImpl();
    private final IbaCommonService ibaCommonService = new IbaCommonServiceImpl();
    private final EditDistanceCalculator editDistanceCalculator = new EditDistanceCalculator();
    private final ChatSessionService sessionService = new ChatSessionServiceImpl();

    private final PromptService promptService = new PromptService();

    /**
     * One prompt id serves both model calls below: the synchronous metric selection and the
     * asynchronous analysis.
     */
    private static final long QW_ID = PromptEnum.DEEP_R1_GENHTML_PROMPT.getPromptId();

    private final ListedCompanyService listedCompanyService = new ListedCompanyServiceImpl();
    /**
     * Returns as soon as the task is handed to the pool; every step runs inside the runnable, so
     * failures are logged and rethrown as a generic KDBizException on the pool thread, not in the
     * caller.
     */
    @Override
    public void doHandle(ChatRequest chatRequest, IntentionData intentionData) {
        Runnable runnable = () -> {
            try {
                logger.info("FiAnalysisChatIntentionHandler_start:{}",chatRequest.getSessionId());
                // 0、对话入库
                long sessionId = Long.parseLong(chatRequest.getSessionId());
                String processId = chatRequest.getProcessId();
                String userChat = chatRequest.getPayload();
                // The user turn is stored before any lookup, so it stays recorded even when a
                // later step fails.
                sessionService.chatProcess(sessionId,processId,new MessageData(userChat));
                // 1、获取历史数据
                IOScenarioUserRecordService historyService = new IOScenarioUserRecordServiceImpl();
                // Only the first record returned for this session is used; its condition carries
                // the two stock codes.
                List<IOScenarioUserRecord> ioScenarioUserRecords = historyService.queryRecord(sessionId);

                // With no history the chat gets an error message and the task stops, since there
                // are no stock codes to compare.
                if (ioScenarioUserRecords == null || ioScenarioUserRecords.isEmpty()) {
                    MessageManager.pushError("查询历史纪录异常");
                    throw new KDBizException("No records found for the given sessionId");
                }
                // The cast requires the first record's condition to be an IOFinRptPkCondition; any
                // other type throws and ends in the outer catch.
                IOFinRptPkCondition condition = (IOFinRptPkCondition) ioScenarioUserRecords.get(0).getScenarioCondition();

                // The list keeps code1 then code2, each converted with reverseHkStockCodeConvert
                // before every later lookup uses it.
                List<String> stockCodes = Arrays.asList(StockCodeUtils.reverseHkStockCodeConvert(condition.getStockCode1()),
                        StockCodeUtils.reverseHkStockCodeConvert(condition.getStockCode2()));

                List<String> stockNames = new ArrayList<>();
                List<IpoCompanyInfo> companyInfos = listedCompanyService.getCompanyInfoByStockCodes(stockCodes);
                // Names follow the order the service returns, which the code does not tie to the
                // order of stockCodes.
                companyInfos.stream().forEach(e->{stockNames.add(e.getStockName());});

                // Null when either stock has no shown report date; the value is passed to both
                // prompts as it is.
                String neweastReportDate = getNeweastReportDate(stockCodes);

                // Only metrics with issend true are loaded. The same rows feed the name-to-number
                // map, the reverse map and the candidate name list, and on a repeated key the
                // later row wins.
                DynamicObject[] metricRows = BusinessDataServiceHelper.load("global_stock_metric", "name, issend, number",
                        new QFilter[]{new QFilter("issend", "=", true)});
                // 指标名称映射到编号，编号映射到名称
                Map<String,String> metricMap = new LinkedHashMap<>();
                Map<String,String> number2NameMap = new LinkedHashMap<>();
                Arrays.stream(metricRows).forEach(dynamicObject -> metricMap.put(dynamicObject.getString("name"),dynamicObject.getString("number")));
                Arrays.stream(metricRows).forEach(dynamicObject -> number2NameMap.put(dynamicObject.getString("number"),dynamicObject.getString("name")));
                List<String> nameList = new ArrayList<>();
                Arrays.stream(metricRows).forEach(dynamicObject -> nameList.add(dynamicObject.getString("name")));
                //2、获取和选择指标。

                ReliefCard reliefCard = new ReliefCard();
                reliefCard.setTitle("当前问题的解答");
                MessageManager.pushReliefCard(reliefCard);
                // The user text is matched against every sent metric name, and only the 50 closest
                // are offered to the model along with today's date and the latest report date.
                List<String> topNClosestStrings = editDistanceCalculator.findTopNClosestMetrics(userChat,nameList,50);
                String selectMetricPrompt = promptService.getSelectMetricPrompt(userChat,topNClosestStrings.toString(),DateUtils.format(new Date(),"yyyy-MM-dd"),neweastReportDate);
                String response = CosmicGaiServiceHelper.syncCallLlm(selectMetricPrompt,QW_ID,new LinkedHashMap<String, Object>(){});

                Map<String, List<String>> dateToMetricsMap = new HashMap<>();

                logger.info("追问——追问提示词:{}",selectMetricPrompt);
                logger.info("追问——追问结果:{}",response);
                try {
                    // The model is expected to return a map from period to metric names; on a
                    // parse error or an empty reply no period or metric is queried.
                    dateToMetricsMap = JSON.parseObject(LlmContentExtractUtils.extractJson(response),new TypeReference<Map<String, List<String>>>() {});
                }catch (Exception e){
                    logger.error("追问——大模型返回json异常，原始结果：{}",response,e);
                }
                Set<String> metricNumbers = new HashSet<>();
                List<String> periods = new ArrayList<>();
                // If the model reply parses to null or to an empty map, periods and metricNumbers
                // stay empty and the analysis prompt gets empty data.
                if(Objects.nonNull(dateToMetricsMap) && CollectionUtils.isNotEmpty(dateToMetricsMap.keySet())){
                    periods = new ArrayList<>(dateToMetricsMap.keySet());
                    dateToMetricsMap.values().forEach(metricList->{
                        for (String metricName : metricList) {
                            // A name the model invents that is not in the catalogue maps to null,
                            // and that null is added to the set.
                            metricNumbers.add(metricMap.get(metricName));
                        }
                    });
                }

                // The result is keyed stock code, then period, then metric number, with the value
                // as a string; transformMetricValue relies on that shape.
                Map<String, Map<String, Map<String, String>>> metricValue = getMetricValue(stockCodes, periods, metricNumbers);
                // Units are looked up only for the chosen numbers, so the later formatting sees
                // just these entries.
                Map<String, String> metricUnit = getMetricUnit(new ArrayList<>(metricNumbers));
                Map<String, Map<String, Map<String, String>>> nameMetricMap = transformMetricValue(metricValue,stockCodes,number2NameMap,metricUnit);
                // 构建分析提示词
                String analysePrompt = promptService.getAnalysePrompt(stockNames.toString(), userChat, JSON.toJSONString(nameMetricMap), neweastReportDate);
                logger.info("追问——追问第三问提示词:{}",analysePrompt);
                // 构建回调参数
                JsonObject callBackInfo = new JsonObject();
                // These four entries name the service and method that receive the model's
                // asynchronous reply.
                callBackInfo.put("cloudId", "laver");
                callBackInfo.put("appId", "dfa");
                callBackInfo.put("serviceName", "MetricAnalysisCallbackService");
                callBackInfo.put("methodName", "onCallback");
                String cosmicSessionId = CosmicGaiServiceHelper.asyncCallLlm(analysePrompt, callBackInfo, new LinkedHashMap<String, String>(){}, QW_ID, true);
                // The context links the request id, user id, model session id and original request
                // after the async call starts, so the callback can find the conversation.
                ChatContext.create(RequestContext.get().getRequestId(), UserCtx.get().getUserId(), cosmicSessionId, chatRequest);

            } catch (Exception e) {
                logger.error("FiCompareChatIntentionHandler_error:{}", ExceptionUtils.getStackTrace(e));
                throw new KDBizException("智能体异常，请联系系统管理员处理");
            }
        };
        ThreadPoolHolder.FRF_ASYNC_POOL.execute(runnable, RequestContext.get());
    }

    /**
     * This handler builds its own prompts inside doHandle, so it passes no agent parameters.
     */
    @Override
    protected Map<String, String> loadInvokeAgentParams(ChatRequest chatRequest, IntentionData intentionData) {
        return new LinkedHashMap<>();
    }

    /**
     * For each code it takes the first report date whose isShow flag is set, in service order, and
     * keeps the latest period code parsed as yyyy-MM-dd. If any stock has no dates or none shown
     * it returns null at once; with "2024-06-30" then "2024-09-30" the result is "2024-09-30", and
     * an empty list gives null.
     */
    public String getNeweastReportDate(List<String> stockCodes){
        String maxStockReportDate = null ;
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        for (String stockCode : stockCodes) {
            List<ReportDateVO> stockReportDisclosure = ibaCommonService.getReportDate(Collections.singletonList(new CodeName(stockCode, "")));
            if(CollectionUtils.isEmpty(stockReportDisclosure)){
                return  null;
            }
            // The first shown entry in the order the service returns is used, not the largest date
            // among the shown ones.
            Optional<ReportDateVO> first = stockReportDisclosure.stream().filter(ReportDateVO::getIsShow).findFirst();
            if(!first.isPresent()){
                return null;
            }
            String periodCode = first.get().getPeriodCode();
            // 初始值为第一个有效日期
            if (maxStockReportDate == null) {
                maxStockReportDate = periodCode;
            } else {
                LocalDate date1 = LocalDate.parse(maxStockReportDate, formatter);
                LocalDate date2 = LocalDate.parse(periodCode, formatter);
                // Only a strictly later date replaces the kept value, so equal dates keep the
                // first stock's string.
                if (date1.compareTo(date2) < 0) {
                    maxStockReportDate = periodCode;
                }
            }
        }
        return maxStockReportDate;
    }


    /**
     * Returns a fresh empty map without a query for null or empty input; otherwise it maps each
     * matching metric number to its unit, and numbers missing from the table get no entry.
     */
    public Map<String,String> getMetricUnit(List<String> metricNumbers){
        Map<String,String> metricUnit = new HashMap<>();
        if(metricNumbers == null || metricNumbers.size() == 0){
            return new HashMap<>();
        }
        Arrays.stream(BusinessDataServiceHelper.load("global_stock_metric", "unit,number",
                new QFilter[]{new QFilter("number", "in", metricNumbers)})).forEach(dynamicObject -> {
            metricUnit.put(dynamicObject.getString("number"),dynamicObject.getString("unit"));
        });
        return  metricUnit;
    }



    /**
     * Metric numbers are first resolved to report items; a null item list ends the lookup with an
     * empty map, otherwise items, codes and periods go to getGlobalQuotaData.
     */
    public Map<String, Map<String, Map<String, String>>> getMetricValue(List<String> stockCodes, List<String> periods, Set<String> metricNumbers) {
        List<FiRptItem> llmItems = fiRptItemOpenService.getLLMItems(metricNumbers.stream().collect(Collectors.toList()));
        if(llmItems == null){
            return new HashMap<>();
        }
        Map<String, Map<String, Map<String, String>>> quotaDataValues = fiQuotaOpenService.getGlobalQuotaData(stockCodes, periods, llmItems);
        logger.info("QuotaDataValues:{}",quotaDataValues);
        return quotaDataValues;
    }

    /**
     * Rewrites the code-keyed quota map into a name-keyed one: stock codes become stock names and
     * metric numbers become metric names, each falling back to the code, while period keys stay as
     * they are. Null or empty input gives an empty map without a company lookup.
     */
    public static Map<String, Map<String, Map<String, String>>> transformMetricValue(Map<String, Map<String, Map<String, String>>> metricValue, List<String> stockCodes, Map<String, String> number2NameMap, Map<String, String> metricUnit) {
        if(metricValue == null || metricValue.isEmpty()){
            return new HashMap<>();
        }
        ListedCompanyService listedCompanyService = new ListedCompanyServiceImpl();
        List<IpoCompanyInfo> companyInfoByStockCodes = listedCompanyService.getCompanyInfoByStockCodes(stockCodes);

        HashMap<String,String> code2NameMap = new HashMap<>();
        companyInfoByStockCodes.forEach(e->code2NameMap.put(e.getStockCode(),e.getStockName()));
        // 结果对象
        Map<String, Map<String, Map<String, String>>> result = new HashMap<>(16);

        // 遍历每个公司

        for (Map.Entry<String, Map<String, Map<String, String>>> companyEntry : metricValue.entrySet()) {
            String companyCode = companyEntry.getKey();
            // A code with no company record keeps the code as its key, so its data is not lost.
            String companyName = code2NameMap.getOrDefault(companyCode, companyCode); // 替换公司代码为名称

            // 获取每个公司的期间数据
            Map<String, Map<String, String>> periodData = companyEntry.getValue();
            Map<String, Map<String, String>> newPeriodData = new HashMap<>(16);

            // 遍历每个期间
            for (Map.Entry<String, Map<String, String>> periodEntry : periodData.entrySet()) {
                String period = periodEntry.getKey();
                // 保持期间不变
                // 获取每个期间的指标数据
                Map<String, String> indicatorData = periodEntry.getValue();
                Map<String, String> newIndicatorData = new HashMap<>(16);

                // 遍历每个指标
                for (Map.Entry<String, String> indicatorEntry : indicatorData.entrySet()) {
                    String indicatorCode = indicatorEntry.getKey();
                    // Two metric numbers that share one name write to the same key, and the later
                    // entry in iteration order wins.
                    String indicatorName = number2NameMap.getOrDefault(indicatorCode, indicatorCode); // 替换指标编码为名称
                    String indicatorValue = indicatorEntry.getValue();

                    // Amounts in yuan are parsed as BigDecimal and formatted by convertAmountShow,
                    // so such a value must be numeric text. Other values get their unit appended,
                    // so "12.5" with unit "%" becomes "12.5%".
                    if("元".equals(metricUnit.get(indicatorCode))){
                        indicatorValue = NumberUtil.convertAmountShow(new BigDecimal(indicatorValue),"元");
                        newIndicatorData.put(indicatorName, indicatorValue);
                    }else {
                        newIndicatorData.put(indicatorName, indicatorValue + metricUnit.get(indicatorCode));
                    }
                }
                newPeriodData.put(period, newIndicatorData);
            }
            // Two codes that resolve to the same stock name share one key, and the later company
            // in iteration order replaces the earlier one.
            result.put(companyName, newPeriodData); // 替换公司代码为名称

        }

        return result;

    }

}
