/*
 * Handles a report-rewrite command by sending the report text to a language model asynchronously,
 * instead of invoking an agent with parameters. It records the user's payload as a process
 * message, then parses the rewrite content from the command's JSON. It wraps that content in a
 * fixed instruction prompt and starts the asynchronous call with callback details. The session id
 * returned by that call is then used to create the chat context.
 */
package kd.laver.dfa.agent.chat.intention.handler.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.agent.chat.entity.intention.IntentionData;
import kd.laver.dfa.agent.chat.entity.sceneexts.FRFAiRewriteChatRequestCmdContent;
import kd.laver.dfa.agent.chat.intention.handler.AbstractChatIntentionHandler;
import kd.laver.dfa.common.chat.entity.ChatContext;
import kd.laver.dfa.common.chat.entity.ChatRequest;
import kd.laver.dfa.common.chat.message.MessageData;
import kd.laver.dfa.common.chat.session.ChatSessionService;
import kd.laver.dfa.common.chat.session.impl.ChatSessionServiceImpl;
import kd.laver.dfa.common.entity.json.JsonObject;
import kd.laver.dfa.common.enums.PromptEnum;
import kd.laver.dfa.common.llm.CosmicGaiServiceHelper;
import kd.laver.dfa.common.user.UserCtx;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class FRFAIRewriteIntentionHandler extends AbstractChatIntentionHandler {

    private static final Log logger = LogFactory.getLog(FRFAIRewriteIntentionHandler.class);

    private static final ChatSessionService sessionService= new ChatSessionServiceImpl();

    /**
     * The doHandle override below does not call this method.
     */
    @Override
    protected Map<String, String> loadInvokeAgentParams(ChatRequest chatRequest, IntentionData intentionData) {
        return null;
    }

    @Override
    public void doHandle(ChatRequest chatRequest, IntentionData intentionData) {
        try {
            logger.info("FRFAIRewriteIntentionHandler_start:{}", JSON.toJSONString(chatRequest.getCommand().getContent()));
            // Long.parseLong throws on a non-numeric session id. Like every failure in this block,
            // it is logged with its stack trace and rethrown wrapped in a RuntimeException.
            sessionService.chatProcess(Long.parseLong(chatRequest.getSessionId()), chatRequest.getProcessId(), new MessageData(chatRequest.getPayload()));
            FRFAiRewriteChatRequestCmdContent ext = JSONObject.parseObject(chatRequest.getCommand().getContent(), FRFAiRewriteChatRequestCmdContent.class);
            String content = ext.getRewriteReportContent();
            // The report content fills the single %s between the report-content tags; a null
            // content is inserted as the text null.
            String prompt = String.format("你是一名财务分析、撰写专家。你的任务是：首先识别用户需求需求中意图,基于意图对报告内容做出正确的处理" +
                    "<强制>"+
                    "1、最终输出结果必须为markdown格式文本,注意输出的层级,样式需要优美"+
                    "2、一定不要虚构任何数据"+
                    "3、不要输出任何 ``` 代码块标识,这个很重要"+
                    "3、不要输出任何解释说明"+
                    "4、一定要输出结果!!! 不要偷懒"+
                    "<强制>\n"+
                    "<报告内容>%s<报告内容>", content);

            //构造回调信息
            JsonObject callBackInfo = new JsonObject();
            // These four entries go to asyncCallLlm as its callback information, naming the cloud,
            // app, service and method.
            callBackInfo.put("cloudId", "laver");
            callBackInfo.put("appId", "dfa");
            callBackInfo.put("serviceName", "FRFAiReportRewriteCallbackService");
            callBackInfo.put("methodName", "onCallback");

            // The prompt travels in an ordered map under the key prompt, together with this fixed
            // prompt id.
            long promptId = PromptEnum.DEEP_R1_COMMON_PROMPT.getPromptId();
            String cosmicSessionId = CosmicGaiServiceHelper.asyncCallLlm(
                    chatRequest.getPayload(), callBackInfo, new LinkedHashMap<String, String>() {{
                        put("prompt", prompt);
                    }}, promptId, true);

            // Other handlers build a session before calling out, but here the context is created
            // only after the asynchronous call, using the session id that call returned.
            ChatContext.create(RequestContext.get().getRequestId(), UserCtx.get().getUserId(),
                    cosmicSessionId, chatRequest);
        }catch (Exception e){
            logger.error("FRFAIRewriteIntentionHandler_error:{}",  ExceptionUtils.getStackTrace(e));
            throw new RuntimeException(e);
        }
    }


}
