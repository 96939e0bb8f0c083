/*
 * Turns each streamed model callback of a report rewrite into chat pushes. Reasoning text is
 * pushed as a loading think block. The first answer chunk after reasoning closes the block with a
 * finished entry, and each answer chunk is then streamed as a rewrite card. A cache flag keyed by
 * chat session id carries the reasoning state from one callback to the next, so the think block is
 * closed once. The context for the current request id is bound first, and exceptions are logged
 * only.
 */
package kd.laver.dfa.agent.action.fireportfactory.llmcallback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.agent.action.fireportfactory.llmcallback.dto.Data;
import kd.laver.dfa.agent.action.fireportfactory.llmcallback.dto.Response;
import kd.laver.dfa.common.annotation.MService;
import kd.laver.dfa.common.cache.AppCacheUtil;
import kd.laver.dfa.common.chat.MessageManager;
import kd.laver.dfa.common.chat.entity.ChatContext;
import kd.laver.dfa.common.chat.enums.ChatWsMessageType;
import kd.laver.dfa.common.chat.enums.StatusType;
import kd.laver.dfa.common.chat.message.Message;
import kd.laver.dfa.common.chat.message.MessageData;
import kd.laver.dfa.common.chat.think.Think;
import kd.laver.dfa.common.chat.think.ThinkData;
import kd.laver.dfa.common.request.ResManagerCustom;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

@MService
public class FRFAiReportRewriteCallbackService {

    private static final Log logger = LogFactory.getLog(FRFAiReportRewriteCallbackService.class);

    public void onCallback(Object callbackMessage) {
        try {
            ChatContext context = ChatContext.get(RequestContext.get().getRequestId());
            ChatContext.put(context, RequestContext.get().getRequestId());

            Response response = JSONObject.parseObject(JSON.toJSONString(callbackMessage), Response.class);
            logger.info("FRFAiReportRewriteCallbackService_responseData:{}", JSON.toJSONString(response.getData()));
            // Any code other than "0" ends this callback with an error push and nothing else.
            if (!response.getErrCode().equals("0")) {
                MessageManager.pushError(String.format("llm system error. code: %s, msg:%s", response.getErrCode(), response.getErrMsg()));
                return;
            }
            Data responseData = response.getData();
            String sessionId = responseData.getChatSessionId();


            // A chunk with reasoning text is treated only as reasoning, even if it also has answer
            // text.
            if (StringUtils.isNotEmpty(responseData.getLlmThink())) {
                Think tk = new Think();
                ThinkData tkData = new ThinkData();
                tkData.setText(responseData.getLlmThink());
                tkData.setTitle(ResManagerCustom.loadKDString("深度思考中", "FRFAiReportRewriteCallbackService_0", "laver-dfa-erp-service"));
                tk.setData(tkData);
                tk.setStatus(StatusType.LOADING.getValue());
                MessageManager.pushThink(tk);

                // The flag is set again on each reasoning chunk and is cleared by the first chunk
                // without reasoning.
                AppCacheUtil.put(this.getThinkCacheKey(sessionId), "1");
            } else {
                // Runs only when reasoning came earlier in this session. A reply without reasoning
                // never gets a think-complete entry.
                if (!thinkFinished(sessionId)) {
                    // Clearing the flag first makes every later answer chunk skip this branch.
                    this.finishThink(sessionId);

                    Think tk = new Think();
                    ThinkData tkData = new ThinkData();
                    tkData.setTitle(ResManagerCustom.loadKDString("深度思考完成", "FRFAiReportRewriteCallbackService_1", "laver-dfa-erp-service"));
                    tkData.setText("");
                    tk.setData(tkData);
                    tk.setStatus(StatusType.SUCCESS.getValue());
                    MessageManager.pushThink(tk);
                }

                boolean isFinish = responseData.isEnd();
                // Only the chunk marked as the end is pushed with SUCCESS; every earlier one is
                // LOADING.
                StatusType status = isFinish ? StatusType.SUCCESS : StatusType.LOADING;

                Message message = new Message();

                MessageData data = new MessageData();
                data.setText(String.valueOf(responseData.getLlmValue()));
                message.setData(data);
                message.setType(ChatWsMessageType.ReportAiRewriteCard.getCode());
                message.setStatus(status.getValue());
                MessageManager.pushStream(message, status);
            }
        } catch (Exception e) {
            logger.error("FRFAiReportRewriteCallbackService_onMessageCallbackError:{}", ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * The key is "THINK_STARTED::" followed by the session id, so each chat session keeps its own
     * flag.
     */
    private String getThinkCacheKey(String chatSessionId) {
        return "THINK_STARTED::" + chatSessionId;
    }

    /**
     * True when no flag is cached, that is, when reasoning never started for this session or has
     * already been closed.
     */
    private boolean thinkFinished(String chatSessionId) {
        return Objects.isNull(AppCacheUtil.get(getThinkCacheKey(chatSessionId)));
    }

    private void finishThink(String chatSessionId) {
        AppCacheUtil.remove(getThinkCacheKey(chatSessionId));
    }

}
