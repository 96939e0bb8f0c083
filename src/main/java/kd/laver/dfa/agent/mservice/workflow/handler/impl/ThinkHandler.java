/*
 * Handles THINK callbacks. It first waits until just past the finish time that earlier
 * multi-message steps recorded in the chat context, then sends the action's message text in one of
 * three ways chosen by the context's callback config. The text can go out as a standalone thinking
 * message, be appended to the first LOADING step of the cached process, or be replaced by an empty
 * append that only re-pushes that step. Step pushes read and change the process held in the
 * message cache for the context's processId.
 */
package kd.laver.dfa.agent.mservice.workflow.handler.impl;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;

import kd.laver.dfa.agent.mservice.workflow.handler.CallbackHandler;
import kd.laver.dfa.agent.mservice.workflow.model.ActionVO;
import kd.laver.dfa.common.chat.MessageCacheHolder;
import kd.laver.dfa.common.chat.MessageManager;
import kd.laver.dfa.common.chat.entity.CallBackHandleConfig;
import kd.laver.dfa.common.chat.entity.ChatContext;
import kd.laver.dfa.common.chat.entity.process.ProcessData;
import kd.laver.dfa.common.chat.entity.process.ProcessDetail;
import kd.laver.dfa.common.chat.enums.StatusType;
import kd.laver.dfa.common.chat.enums.ThinkHandleType;
import kd.laver.dfa.common.chat.message.ChatMessageCache;
import kd.laver.dfa.common.chat.think.Think;
import kd.laver.dfa.common.chat.think.ThinkData;
import kd.laver.dfa.common.request.ResManagerCustom;
import kd.laver.dfa.common.utils.CollectionUtils;
import kd.laver.dfa.common.utils.JsonUtils;

/**
 * Think 节点回调处理器。
 * <p>
 * 实现 {@link CallbackHandler} 接口，用于处理 {@link ActionVO} 的 THINK 类型，
 * 根据配置选择不同的思考内容推送方式，并对推送时间做预判与等待处理。
 * </p>
 *
 */
public class ThinkHandler implements CallbackHandler {

    /**
     * 处理 Think 类型动作，支持延迟等待、不同类型的推送处理。
     * <p>
     * 步骤：
     * <ol>
     *   <li>根据当前上下文预测的完成时间 {@code estimatedCompletionTs} 计算并进行等待</li>
     *   <li>获取 ActionVO 中的 message 数据，交给合适的处理器进行推送</li>
     *   <li>支持 NormalPush、PushToStep、NotPush 模式，分别对应不同推送策略</li>
     * </ol>
     * </p>
     *
     * @param context 当前聊天上下文
     * @param actionVO 当前动作对象，包含待处理的 message
     */
    @Override
    public void handle(ChatContext context, ActionVO actionVO) throws InterruptedException {
        // An estimate of null or 0 means no earlier step recorded a finish time, so there is no
        // wait.
        if (context.getEstimatedCompletionTs() != null && context.getEstimatedCompletionTs() != 0) {
            // For example, with an estimate of 10000 and a current time of 9000, the thread sleeps
            // 1500 ms. If the estimate has already passed by 500 ms or more, there is no sleep.
            long sleepTime = context.getEstimatedCompletionTs() - System.currentTimeMillis() + 500;
            if(sleepTime > 0){
                Thread.sleep(sleepTime);
            }
        }
        // After the sleep, the thread-bound context replaces the parameter, and that context
        // supplies the config and the processId below.
        context = ChatContext.getCurrent();
        //获取 message
        Map<String,Object> valueMap = JsonUtils.deserializeObject(JsonUtils.serializeObject(actionVO.getData()), new TypeReference<Map<String,Object>>() {});
        // A missing "message" key becomes an empty string. A present value must be a String, or
        // the cast fails.
        String data = (String) valueMap.getOrDefault("message", "");
        CallBackHandleConfig callBackHandleConfig = context.getCallBackHandleConfig();
        ThinkHandleType thinkHandleType = callBackHandleConfig.getThinkHandleType();
        this.handle(context, thinkHandleType, data);
    }

    /**
     * 根据不同类型（ThinkHandleType）进行推送。
     *
     * @param context 当前聊天上下文
     * @param thinkHandleType 推送类型
     * @param message 要推送的原始消息内容
     */
    public void handle(ChatContext context, ThinkHandleType thinkHandleType, String message) {
        // The mode comes from the callback config of the current context, so every THINK action in
        // that chat uses the same strategy.
        switch (thinkHandleType) {

            case NormalPush:
                //普通的推送，直接推送
                pushThinkingMessage(message);
                break;
            case PushToStep:
                //推送到具体步骤
                pushToFirstStep(context, message);
                break;
            case NotPush:
                //不推送内容，仅以空内容刷新步骤
                pushToFirstStep(context, "");
                break;
        }
    }

    /**
     * 推送到第一个处于 loading 状态步骤的第一条数据中。
     * <p>
     * 如果当前没有可用的流程或流程步骤列表为空，则不做处理。
     * </p>
     *
     * @param context 当前聊天上下文
     * @param message 要推送的消息内容
     */
    private static void pushToFirstStep(ChatContext context, String message) {
        kd.laver.dfa.common.chat.entity.process.Process process = null;
        if(context != null){
            // The process is read from the cache entry for this context's processId, and text
            // changes below are made on that process before it is pushed.
            ChatMessageCache cache = MessageCacheHolder.getCacheMessage(context.getProcessId());
            process = cache.getMessage().getProcess();
        }
        if(process == null){
            return;
        }

        //取第一个处在 loading 状态步骤，只推送在正在执行中的流程
        ProcessDetail processDetail = process.getDetails().stream()
                .filter(x -> StatusType.LOADING.getValue().equals(x.getStatus()))
                .findFirst()
                .orElse(null);
        // Nothing is pushed when no step is LOADING or the LOADING step has no data entries yet.
        if (processDetail == null || CollectionUtils.isEmpty(processDetail.getList())) {
            return;
        }
        ProcessData processData = processDetail.getList().get(0);
        // Text is appended with no separator, unlike the newline-joined lines in MultiMsgHandler.
        // In NotPush mode, the empty message leaves existing text as it is and turns null text
        // into an empty string.
        processData.setText(processData.getText() == null ? message: processData.getText() + message);

        // The whole process, with every step, is pushed again, not just the changed entry.
        MessageManager.pushProcess(process);
    }

    /**
     * 推送普通的思考消息。
     * <p>
     * 该方法通过 MessageManager 将文本内容封装为 Think 消息对象推送给客户端。
     * </p>
     *
     * @param message 要推送的文本内容
     */
    private static void pushThinkingMessage(String message) {
        Think think = new Think();
        ThinkData thinkData = new ThinkData();
        // Every thinking message is sent with loading status, and no later call in this handler
        // marks it finished.
        think.setStatus("loading");
        thinkData.setText(message);
        // The title is a localized resource string, while the body is the raw message as received.
        thinkData.setTitle(ResManagerCustom.loadKDString("深度思考中", "ThinkHandler_0", "fi-dfa-mservice"));
        think.setData(thinkData);
        MessageManager.pushThink(think);
    }
}
