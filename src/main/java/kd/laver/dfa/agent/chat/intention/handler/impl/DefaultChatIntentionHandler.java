/*
 * Turns a chat request and its recognised intention into the string parameters for the agent
 * invoked next. Command requests first add report identifiers parsed from the command's JSON
 * content, chosen by command type. The intention then replaces the process message shown to the
 * user and adds item or analysis fields depending on its type. The two groups use different keys,
 * so neither overwrites the other.
 */
package kd.laver.dfa.agent.chat.intention.handler.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.exception.KDBizException;
import kd.laver.dfa.agent.chat.business.SessionCacheHelper;
import kd.laver.dfa.agent.chat.entity.ReportSessionCache;
import kd.laver.dfa.agent.chat.entity.intention.IntentionData;
import kd.laver.dfa.agent.chat.enums.IntentionType;
import kd.laver.dfa.agent.chat.intention.handler.AbstractChatIntentionHandler;
import kd.laver.dfa.business.entity.content.OneCompanyFinRpt;
import kd.laver.dfa.business.entity.content.OneCompanyThreeStatement;
import kd.laver.dfa.business.entity.content.TwoCompanyFinRptPk;
import kd.laver.dfa.common.chat.MessageCacheHolder;
import kd.laver.dfa.common.chat.command.ChatCommand;
import kd.laver.dfa.common.chat.entity.ChatContext;
import kd.laver.dfa.common.chat.entity.ChatRequest;
import kd.laver.dfa.common.chat.enums.ChatType;
import kd.laver.dfa.common.utils.JsonUtils;
import kd.laver.dfa.common.utils.StringUtils;

/**
 * 默认意图处理器
 */
public class DefaultChatIntentionHandler extends AbstractChatIntentionHandler {

    /**
     * Returns a new map on each call. The map stays empty for a non-command request whose
     * intention falls into the default branch, such as the CHAT fallback.
     */
    @Override
    public Map<String, String> loadInvokeAgentParams(ChatRequest chatRequest, IntentionData intentionData) {
        //加载智能体入参
        Map<String, String> params = new HashMap<>();
        //针对命令类型的，赋值session中缓存的报告句柄数据
        if (ChatType.COMMAND.getValue().equals(chatRequest.getChatType())) {
            ChatCommand commandMsg = chatRequest.getCommand();
            // A command without content is skipped, so no report parameters are added and no
            // session cache is written.
            if (commandMsg != null &&  StringUtils.isNotEmpty(commandMsg.getContent())) {
                switch(commandMsg.getType()){
                    // 从对话客户端传来的【单公司三大报表配置】，并构建报告上下文
                    case one_company_three_statement:
                        OneCompanyThreeStatement threeStatement = JsonUtils.deserializeObject(commandMsg.getContent(), OneCompanyThreeStatement.class);
                        //构建报告上下文
                        ReportSessionCache reportSessionCache = ReportSessionCache.getDefault(threeStatement.getStockCode(), threeStatement.getCompanyName());
                        // Only this command type replaces the report session cache; the other
                        // report commands leave it untouched.
                        SessionCacheHelper.setReportSessionCache(reportSessionCache);
                        //该报表类型，对应的报告生成智能体，需要此参数
                        params.put("stockCode",  threeStatement.getStockCode());
                        break;
                    case one_company_fin_rpt:
                        OneCompanyFinRpt oneCompanyFinRpt = JsonUtils.deserializeObject(commandMsg.getContent(), OneCompanyFinRpt.class);
                        params.put("stockCode",  oneCompanyFinRpt.getStockCode());
                        params.put("reportDate", oneCompanyFinRpt.getReportDate());

                        // The date is already in the map when this check runs, but the exception
                        // ends the call, so no map with an empty date reaches the caller.
                        if(StringUtils.isEmpty(oneCompanyFinRpt.getReportDate())){
                            throw new KDBizException("param err , reportDate is empty");
                        }

                        break;
                    // The comparison command needs two stock codes, under stockCode1 and
                    // stockCode2, plus one shared report date that must not be empty.
                    case two_company_fin_rpt_pk:
                        TwoCompanyFinRptPk twoCompanyFinRptPk = JsonUtils.deserializeObject(commandMsg.getContent(), TwoCompanyFinRptPk.class);
                        params.put("stockCode1",  twoCompanyFinRptPk.getStockCode1());
                        params.put("stockCode2",  twoCompanyFinRptPk.getStockCode2());
                        params.put("reportDate", twoCompanyFinRptPk.getReportDate());

                        if(StringUtils.isEmpty(twoCompanyFinRptPk.getReportDate())){
                            throw new KDBizException("param err , reportDate is empty");
                        }

                        break;
                    default:
                        break;
                }
            }
        }

        //根据意图查询智能体，获取意图入参
        IntentionType intentionType = Optional.ofNullable(IntentionType.getEnumByCode(intentionData.getType()))
            .orElse(IntentionType.CHAT);
        //替换展示给用户的过程消息
        MessageCacheHolder.putProcess(ChatContext.getCurrent().getProcessId(), intentionType.getShowProcess());
        // An intention code that matches no enum value falls back to CHAT, which lands in the
        // default branch and adds no intention fields.
        switch (intentionType) {
            // Item intentions send the intention data's code and name plus the intention type's
            // own code and name; for example, a METRIC_ANALYSIS intention gives item_type equal to
            // METRIC_ANALYSIS's code.
            case METRIC_ANALYSIS:
            case REPORT_ITEM_ANALYSIS:
                params.put("item_code", intentionData.getCode());
                params.put("item_name", intentionData.getName());
                params.put("item_type", intentionType.getCode());
                params.put("item_type_name", intentionType.getName());
                break;
            // Analysis intentions send the same four values under analysis_ and scenario_ keys
            // instead of item_ keys.
            case ABILITY_ANALYSIS:
            case LISTED_COMPANY_ABILITY_ANALYSIS:
            case FINANCIAL_HEALTH:
            case REPORT_ANALYSIS:
            case BENCHMARKING_ANALYSIS:
                params.put("analysis_sign", intentionData.getCode());
                params.put("analysis_name", intentionData.getName());
                params.put("scenario_sign", intentionType.getCode());
                params.put("scenario_name", intentionType.getName());
                break;
            default:
                break;
        }
        return params;
    }

}
