/*
 * Maps an IntentionType to a handler, building a new instance on each call. Seven types have
 * dedicated handlers. Null and every other type, including the one- and two-company report types
 * and the listed-company types produced by the router, get DefaultChatIntentionHandler.
 */
package kd.laver.dfa.agent.chat.intention.handler;

import java.util.Objects;

import kd.laver.dfa.agent.chat.enums.IntentionType;
import kd.laver.dfa.agent.chat.intention.handler.impl.DefaultChatIntentionHandler;
import kd.laver.dfa.agent.chat.intention.handler.impl.FRFAIRewriteIntentionHandler;
import kd.laver.dfa.agent.chat.intention.handler.impl.FRFAppendAnalysisIntentionHandler;
import kd.laver.dfa.agent.chat.intention.handler.impl.FRFGenReportHtmlIntentionHandler;
import kd.laver.dfa.agent.chat.intention.handler.impl.FRFGenRptFrameworkIntentionHandler;
import kd.laver.dfa.agent.chat.intention.handler.impl.FRFReportGenerateIntentionHandler;
import kd.laver.dfa.agent.chat.intention.handler.impl.FiAnalysisChatIntentionHandler;
import kd.laver.dfa.agent.chat.intention.handler.impl.FiCompareChatIntentionHandler;

public class ChatIntentionHandlerFactory {
    public static ChatIntentionHandler createInstance(IntentionType intentionType) {
        // The null check has to come first, because a switch on a null enum throws
        // NullPointerException.
        if (Objects.isNull(intentionType))
            return new DefaultChatIntentionHandler();
        switch (intentionType) {
            case FRF_REPORT_GENERATE:
                return new FRFReportGenerateIntentionHandler();
            case FRF_AI_REWRITE:
                return new FRFAIRewriteIntentionHandler();
            case FRF_APPENDANALYSIS:
                return new FRFAppendAnalysisIntentionHandler();
            case FRF_GENERATE_HTML:
                return new FRFGenReportHtmlIntentionHandler();
            case FRF_REPORT_FRAMEWORK_GENERATE:
                return new FRFGenRptFrameworkIntentionHandler();
            case FI_ANALYSIS_CHAT:
                return new FiAnalysisChatIntentionHandler();
            case FI_COMPARE_CHAT:
                return new FiCompareChatIntentionHandler();
            // Any type without a dedicated handler, including CHAT and the report-variant types,
            // falls back to the default handler.
            default:
                return new DefaultChatIntentionHandler();
        }
    }
}
