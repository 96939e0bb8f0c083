/*
 * Handles chat output callbacks. It waits until the context's estimated completion time, passes
 * the action's message to CallBackUtils.cacheLLMResponse, and reads tags in the returned text to
 * move a phase machine from WAITING to SUMMARYING to MESSAGE. Summary text goes to SummaryHandler
 * and body text to MessageHandler, each with the handle type taken from the context's
 * CallBackHandleConfig. A response containing </final> is pushed to SummaryHandler as QuartPush
 * instead. The new phase is written to the context only when it changed.
 */
package kd.laver.dfa.agent.mservice.workflow.handler.impl;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.agent.mservice.workflow.handler.CallbackHandler;
import kd.laver.dfa.agent.mservice.workflow.handler.impl.chat.MessageHandler;
import kd.laver.dfa.agent.mservice.workflow.handler.impl.chat.SummaryHandler;
import kd.laver.dfa.agent.mservice.workflow.model.ActionVO;
import kd.laver.dfa.agent.mservice.workflow.utils.CallBackUtils;
import kd.laver.dfa.common.chat.entity.CallBackHandleConfig;
import kd.laver.dfa.common.chat.entity.ChatContext;
import kd.laver.dfa.common.chat.enums.ChatPhase;
import kd.laver.dfa.common.chat.enums.MessageHandleType;
import kd.laver.dfa.common.chat.enums.SummaryHandleType;
import kd.laver.dfa.common.utils.JsonUtils;
import kd.laver.dfa.common.utils.SysConfigServiceHelper;

public class ChatCallbackHandler implements CallbackHandler<String> {

    private static final Log log = LogFactory.getLog(ChatCallbackHandler.class);
    @Override
    public void handle(ChatContext context, ActionVO<String> actionVO) throws InterruptedException {
        if (context == null) {
            return;
        }
        // A null or zero estimate means no wait.
        if (context.getEstimatedCompletionTs() != null && context.getEstimatedCompletionTs() != 0L) {
            // The wait runs until 500 ms past the estimate, e.g. estimate 10000, now 9700 gives
            // 800 ms. Once now reaches the estimate plus 500, no sleep happens.
            long sleepTime = context.getEstimatedCompletionTs() - System.currentTimeMillis() + 500;
            if (sleepTime > 0) {
                log.info("ChatCallbackHandler#handle begin sleep.sleepTime:{},ChatContext is {}",sleepTime, JsonUtils.serializeObject(context));
                Thread.sleep(sleepTime);
                log.info("ChatCallbackHandler#handle wake .sleepTime:{},ChatContext is {}",sleepTime, JsonUtils.serializeObject(context));
            }
        }
        // Re-reads the thread's current context after the wait, and every later step uses it
        // rather than the argument.
        context = ChatContext.getCurrent();
        // Round-trips the data through JSON to get a map whatever its runtime class. A missing
        // "message" key yields an empty string.
        Map<String, Object> valueMap = JsonUtils.deserializeObject(JsonUtils.serializeObject(actionVO.getData()), new TypeReference<Map<String, Object>>() {});
        String data = (String)valueMap.getOrDefault("message", "");

        String llmResponse = CallBackUtils.cacheLLMResponse(context.getProcessId(), data);
        CallBackHandleConfig callBackHandleConfig = context.getCallBackHandleConfig();
        // Without a config no phase handling happens, but the message has already been cached.
        if (callBackHandleConfig == null) {
            return;
        }
        // Parsed on every call; the default is 20. A non-numeric setting throws
        // NumberFormatException.
        int limit =Integer.parseInt(SysConfigServiceHelper.getConfigValue("model_output_summary_window_length", "20"));
        MessageHandler messageHandler = new MessageHandler();
        SummaryHandler summaryHandler = new SummaryHandler();
        SummaryHandleType summaryHandleType = callBackHandleConfig.getSummaryHandleType();
        MessageHandleType messageHandleType = callBackHandleConfig.getMessageHandleType();
        ChatPhase chatPhase = context.getChatPhase();
        ChatPhase currentPhase = chatPhase;
        // A null phase is treated as WAITING. Because chatPhase stays null, the final comparison
        // then always writes the phase back.
        if (currentPhase == null) {
            currentPhase = ChatPhase.WAITING;
        }
        log.info("dfa_debug_log data is {}, chatPhase is {} ,llmResponse is {}", data, currentPhase, llmResponse);

        if ( currentPhase == ChatPhase.WAITING) {
            // The tags are checked in order, and <summary> wins. For example, "x<summary>y" enters
            // SUMMARYING even if <final> also appears.
            if (llmResponse.contains("<summary>")){
                currentPhase = ChatPhase.SUMMARYING;
                data = extractLastSubstring(llmResponse, "<summary>");
            }else if (llmResponse.contains("<final>")){
                log.info("ChatCallbackHandler quart short report begin");
                // On <final>, data stays as this callback's own message.
                currentPhase = ChatPhase.MESSAGE;
            }else if (llmResponse.length() > limit){
                currentPhase = ChatPhase.MESSAGE;
                data = llmResponse;
            }

        }
        // These are separate ifs, not else-ifs, so one call can move through WAITING, SUMMARYING
        // and MESSAGE in turn.
        if ( currentPhase == ChatPhase.SUMMARYING){
            summaryHandler.handle(context, summaryHandleType, llmResponse);
            if (llmResponse.contains("</summary>")){
                currentPhase = ChatPhase.MESSAGE;
                // The body is the text after the first closing tag, e.g.
                // "<summary>s</summary>body" gives "body".
                data = llmResponse.substring(llmResponse.indexOf("</summary>") + "</summary>".length());
            }
        }

        if (currentPhase == ChatPhase.MESSAGE){
            // Once the closing final tag is present, the whole response goes to SummaryHandler as
            // QuartPush and MessageHandler is skipped.
            if (llmResponse.contains("</final>")){
                log.info("ChatCallbackHandler quart short report finish");
                summaryHandler.handle(context, SummaryHandleType.QuartPush, llmResponse);
            }else {
                messageHandler.handle(context, messageHandleType, data);
            }
        }

        // Compared with the phase read at entry, including null, so an unchanged phase is not
        // written again.
        if (currentPhase != chatPhase){
            context.updateCurrentPhase(currentPhase);
        }
    }

    // 按分隔符切分，取最后一段
    private static String extractLastSubstring(String llmResponse, String regex) {
        // split treats the delimiter as a regex and drops trailing empty strings. "a<summary>b"
        // gives "b", and "a<summary>" gives one element, so the result is "".
        String[] split = llmResponse.split(regex);
        if (split.length > 1) {
            return split[split.length - 1];
        }else {
            return "";
        }
    }



}
