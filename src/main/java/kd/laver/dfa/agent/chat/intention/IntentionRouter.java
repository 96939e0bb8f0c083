/*
 * Chooses an intention for a chat request and runs the handler for it. routerAndInvoke is the
 * entry point. A command-type request that carries a command gets its intention straight from the
 * command type, with the report month picking the quarterly, half-year or full variant. Any other
 * request is classified by the routing process through invokeTxtRouter, and an ability-analysis
 * result is then swapped for the listed-company variant when the session cache type is
 * "marketCompany". The resulting type code becomes an IntentionType, ChatIntentionHandlerFactory
 * builds the handler, and its doHandle gets the request and the intention data.
 */
package kd.laver.dfa.agent.chat.intention;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.agent.chat.business.SessionCacheHelper;
import kd.laver.dfa.agent.chat.entity.ReportSessionCache;
import kd.laver.dfa.agent.chat.entity.intention.IntentionData;
import kd.laver.dfa.agent.chat.entity.intention.IntentionResult;
import kd.laver.dfa.agent.chat.enums.IntentionType;
import kd.laver.dfa.agent.chat.intention.handler.ChatIntentionHandler;
import kd.laver.dfa.agent.chat.intention.handler.ChatIntentionHandlerFactory;
import kd.laver.dfa.business.entity.content.OneCompanyFinRpt;
import kd.laver.dfa.business.entity.content.TwoCompanyFinRptPk;
import kd.laver.dfa.common.assertion.Assert;
import kd.laver.dfa.common.chat.command.ChatCommand;
import kd.laver.dfa.common.chat.entity.ChatRequest;
import kd.laver.dfa.common.chat.enums.ChatType;
import kd.laver.dfa.common.enums.ProcessEnum;
import kd.laver.dfa.common.llm.CosmicGaiServiceHelper;
import kd.laver.dfa.common.request.ResManagerCustom;
import kd.laver.dfa.common.utils.ConvertUtils;
import kd.laver.dfa.common.utils.JsonUtils;
import kd.laver.dfa.common.utils.LlmContentExtractUtils;
import kd.laver.dfa.common.utils.StringUtils;

public class IntentionRouter {
    private static final Log log = LogFactory.getLog(IntentionRouter.class);

    /**
     * Throws even when the constructor is reached through reflection, so the class is only used
     * through its static methods.
     */
    private IntentionRouter() {
        throw new IllegalStateException("");
    }

    /**
     * Asks the routing process to classify the raw payload. The default intention is kept when
     * errCode is not "0", when data is not a map, when the result or the intention list cannot be
     * parsed, or when no listed code matches.
     */
    private static IntentionData invokeTxtRouter(ChatRequest chatRequest) {
        Assert.notNull(chatRequest, ResManagerCustom.loadKDString("参数chatRequest不能为空", "IntentionRouter_0", "laver-dfa-service"));
        String payload = chatRequest.getPayload();
        // The raw payload is sent synchronously as the process input, with null as the
        // extra-parameter argument.
        Map<String, Object> processResult = CosmicGaiServiceHelper.syncCallProcess(ProcessEnum.DFA_INTENTION_ROUTER_AGENT.getProcessId(false), payload, null);
        Assert.notNull(processResult, ResManagerCustom.loadKDString("路由Agent调用失败，请联系系统管理员处理", "IntentionRouter_1", "laver-dfa-service"));
        String errCode = (String)processResult.get("errCode");
        // The default is set before any checks so that every branch that fails to find a match
        // falls through and returns it.
        IntentionData intentionData = IntentionData.getDefault();
        if ("0".equals(errCode) && processResult.get("data") instanceof Map) {
            Map<String, Object> data = (Map)processResult.get("data");
            String intentionResultStr = ConvertUtils.toString(data.get("intention_result"));
            // The model reply may wrap the JSON in other text, so only the extracted JSON part is
            // parsed. A reply with no JSON object gives no code, so the default intention is kept.
            String intentionResultJsonStr = LlmContentExtractUtils.extractJson(intentionResultStr);
            IntentionResult intentionResult = JSON.isValidObject(intentionResultJsonStr) ? JSON.parseObject(intentionResultJsonStr, IntentionResult.class) : new IntentionResult();
            String intentionCode = intentionResult.getIntentionCode();
            String intentionListJson = ConvertUtils.toString(data.get("intention_json"));
            // Starts empty so that a failed parse below leaves nothing to match against.
            List<IntentionData> intentionDataList = new ArrayList<>();

            try {
                intentionDataList = JsonUtils.deserializeObject(intentionListJson, new TypeReference<List<IntentionData>>() {
                });
            } catch (Exception e) {
                log.error("意图列表解析失败，转入闲聊");
            }

            // The model's code is looked up by code in the list that came back with it. The first
            // entry with that code wins and any later duplicates are ignored. The matched entry,
            // not the model result, is what gets returned, so its type drives handler selection.
            intentionData = intentionDataList.stream().filter((intention) -> {
                return intention.getCode().equals(intentionCode);
            }).findFirst().orElse(intentionData);
        }

        return intentionData;
    }

    private static IntentionData invokeRouterAgent(ChatRequest chatRequest) {
        Assert.notNull(chatRequest, ResManagerCustom.loadKDString("参数chatRequest不能为空", "IntentionRouter_0", "laver-dfa-service"));
        // The chat type comparison ignores case. A command-type request whose command is null is
        // not rejected; it falls through to text routing below.
        if (ChatType.COMMAND.getValue().equalsIgnoreCase(chatRequest.getChatType())) {
            ChatCommand chatCommand = chatRequest.getCommand();
            if (chatCommand != null) {
                IntentionType intentionType;
                switch(chatCommand.getType()) {
                    case one_company_three_statement:
                        intentionType = IntentionType.LISTED_COMPANY_FINANCIAL_ANALYSIS;
                        break;
                    case one_company_fin_rpt:
                        OneCompanyFinRpt oneCompanyFinRpt = JsonUtils.deserializeObject(chatCommand.getContent(), OneCompanyFinRpt.class);
                        // getMonth takes the second dash-separated part of the date, so a date
                        // whose month part is "06" gives 6 and the half-year type. A month of 3 or
                        // 9 gives the quarterly type. Any other month, including -1 for an empty
                        // or undashed date, gives the full report type.
                        int month = getMonth(oneCompanyFinRpt.getReportDate());
                        if (month != 3 && month != 9) {
                            if (month == 6) {
                                intentionType = IntentionType.ONE_COMPANY_FIN_RPT_HALF;
                            } else {
                                intentionType = IntentionType.ONE_COMPANY_FIN_RPT;
                            }
                        } else {
                            intentionType = IntentionType.ONE_COMPANY_FIN_RPT_QUART;
                        }

                        log.info("invokeRouterAgent getReportDate is {},intentionType is {}", oneCompanyFinRpt.getReportDate(), intentionType);
                        break;
                    case FRF_GENREPORTHTML:
                        intentionType = IntentionType.FRF_GENERATE_HTML;
                        break;
                    case two_company_fin_rpt_pk:
                        TwoCompanyFinRptPk twoCompanyFinRptPk = JsonUtils.deserializeObject(chatCommand.getContent(), TwoCompanyFinRptPk.class);
                        // Same month-to-variant rule as the single-company case, applied to the
                        // comparison report types.
                        int pkMonth = getMonth(twoCompanyFinRptPk.getReportDate());
                        if (pkMonth != 3 && pkMonth != 9) {
                            if (pkMonth == 6) {
                                intentionType = IntentionType.TWO_COMPANY_FIN_RPT_PK_HALF;
                            } else {
                                intentionType = IntentionType.TWO_COMPANY_FIN_RPT_PK;
                            }
                        } else {
                            intentionType = IntentionType.TWO_COMPANY_FIN_RPT_PK_QUART;
                        }

                        log.info("invokeRouterAgent getReportDate is {},intentionType is {}", twoCompanyFinRptPk.getReportDate(), intentionType);
                        break;
                    case FI_COMPARE_CHAT:
                        intentionType = IntentionType.FI_COMPARE_CHAT;
                        break;
                    case FRF_GENREPORT:
                        intentionType = IntentionType.FRF_REPORT_GENERATE;
                        break;
                    case FI_ANALYSIS_CHAT:
                        intentionType = IntentionType.FI_ANALYSIS_CHAT;
                        break;
                    case FRF_AIREWRITE:
                        intentionType = IntentionType.FRF_AI_REWRITE;
                        break;
                    case FRF_APPENDANALYSIS:
                        intentionType = IntentionType.FRF_APPENDANALYSIS;
                        break;
                    default:
                        // Command types not listed here are rejected instead of being sent to text
                        // routing or chat.
                        throw new KDBizException("不支持的命令类型:" + chatCommand.getType());
                }

                // Only type and version are filled in. Name, code and desc are left at their
                // defaults, unlike the text-routed result, which carries the whole matched list
                // entry.
                IntentionData intentionData = new IntentionData();
                intentionData.setType(intentionType.getCode());
                intentionData.setVersion(intentionType.getVersion());
                return intentionData;
            }
        }

        IntentionData intentionData = invokeTxtRouter(chatRequest);
        // Only text-routed results pass through the ability-analysis remapping, since command
        // results have already returned above.
        intentionData = analysisTxtRouterResult(intentionData);
        return Optional.of(intentionData).orElseGet(IntentionData::getDefault);
    }

    /**
     * Returns the second dash-separated field parsed as an int, or -1 when the date is null, empty
     * or has no dash. A non-numeric second field makes Integer.parseInt throw
     * NumberFormatException.
     */
    private static int getMonth(String reportDate) {
        if (StringUtils.isNotEmpty(reportDate)) {
            String[] dateArray = reportDate.split("-");
            if (dateArray.length >= 2) {
                return Integer.parseInt(dateArray[1]);
            }
        }

        return -1;
    }

    public static void routerAndInvoke(ChatRequest chatRequest) {
        IntentionData intentionData = invokeRouterAgent(chatRequest);
        // If the type code maps to no enum constant, the factory receives null and falls back to
        // the default handler.
        ChatIntentionHandler instance = ChatIntentionHandlerFactory.createInstance(IntentionType.getEnumByCode(intentionData.getType()));
        instance.doHandle(chatRequest, intentionData);
    }

    private static IntentionData analysisTxtRouterResult(IntentionData intentionData) {
        if (!intentionData.getType().equals(IntentionType.ABILITY_ANALYSIS.getCode())) {
            return intentionData;
        } else {
            ReportSessionCache reportSessionCache = SessionCacheHelper.getReportSessionCache();
            // The remap happens only when a report session cache exists and its type is
            // "marketCompany". In any other case the ability-analysis intention passes through
            // unchanged.
            if (reportSessionCache != null && reportSessionCache.getType().equals("marketCompany")) {
                // A new object is built so that the caller's instance is not modified. Name, code,
                // desc and version are copied, and only the type is replaced.
                IntentionData newIntentionData = new IntentionData();
                newIntentionData.setType(IntentionType.LISTED_COMPANY_ABILITY_ANALYSIS.getCode());
                newIntentionData.setName(intentionData.getName());
                newIntentionData.setCode(intentionData.getCode());
                newIntentionData.setDesc(intentionData.getDesc());
                newIntentionData.setVersion(intentionData.getVersion());
                return newIntentionData;
            } else {
                return intentionData;
            }
        }
    }
}
