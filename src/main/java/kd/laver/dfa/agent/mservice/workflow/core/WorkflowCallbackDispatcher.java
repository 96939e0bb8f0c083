/*
 * Receives a workflow callback as a JSON string, checks that it belongs to the live chat session,
 * and routes its first action to the handler registered for that action's type. The chat context
 * comes from ChatContext.getCurrent(). The last action type seen for the process is read through
 * CallBackUtils before dispatch and written back after it, so the transition hook runs only when
 * the previous type was chat. The call returns early, with a log line, when the context is gone,
 * the payload is blank, the action list is empty or the session ids differ.
 */
package kd.laver.dfa.agent.mservice.workflow.core;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.agent.chat.enums.ResultActionType;
import kd.laver.dfa.agent.mservice.workflow.handler.CallbackHandler;
import kd.laver.dfa.agent.mservice.workflow.handler.TransitionHandler;
import kd.laver.dfa.agent.mservice.workflow.handler.impl.ThinkChatToChatHandler;
import kd.laver.dfa.agent.mservice.workflow.model.ActionVO;
import kd.laver.dfa.agent.mservice.workflow.model.CallBackMessage;
import kd.laver.dfa.agent.mservice.workflow.utils.CallBackUtils;
import kd.laver.dfa.common.annotation.MService;
import kd.laver.dfa.common.chat.entity.ChatContext;
import kd.laver.dfa.common.utils.CollectionUtils;
import kd.laver.dfa.common.utils.JsonUtils;
import kd.laver.dfa.common.utils.StringUtils;

@MService
public class WorkflowCallbackDispatcher {

    private static final Log log = LogFactory.getLog(WorkflowCallbackDispatcher.class);

    /**
     * One shared instance for all calls. It receives the previous type, the incoming type and the
     * action before the handler runs.
     */
    private static final TransitionHandler transitionHandler = new ThinkChatToChatHandler();

    public void doProcess(String param) {
        ChatContext chatContext = ChatContext.getCurrent();
        if(chatContext == null){
            // 当回调的时候，chatContext已经被销毁
            log.error("chatContext not exist. requestId is {}", RequestContext.get().getRequestId());
            return;
        }

        log.info("WorkflowCallbackDispatcher#process:{}", param);
        if (StringUtils.isBlank(param)) {
            log.warn("WorkflowCallbackDispatcher#process param is null");
            return;
        }

        CallBackMessage callBackMessage = JsonUtils.deserializeObject(param, CallBackMessage.class);
        if (CollectionUtils.isEmpty(callBackMessage.getActionList())) {
            log.warn("WorkflowCallbackDispatcher#process actionList is null");
            return;
        }

        String chatSessionId = callBackMessage.getChatSessionId();
        // Only callbacks tagged with the context's current session id go on. Callbacks from an
        // earlier session are dropped without touching the stored type.
        if (!chatContext.getGaiSessionId().equals(chatSessionId)) {
            // 会话不一致时，不再处理本次回调
            log.info("WorkflowCallbackDispatcher#process ChatSessionId:{} not equals GaiSessionId:{}", chatSessionId, chatContext.getGaiSessionId());
            return;
        }
        log.info("ChatContext requestId is {}. GaiSessionId is {}", chatContext.getRequestId(), chatContext.getGaiSessionId());

        // Only the first action is handled. Any further entries in the list are ignored.
        ActionVO actionVO = callBackMessage.getActionList().get(0);
        // The type stored by the previous callback for this process id, which the transition check
        // compares with chat.
        ResultActionType currentResultActionType = CallBackUtils.getCurrentResultActionType(chatContext.getProcessId());
        // 当前返回类型为 chat 时，进行转换前的预处理
        if(ResultActionType.chat == currentResultActionType){
            transitionHandler.handleTransition(currentResultActionType, actionVO.getType(), actionVO);
        }

        CallbackHandler handler = HandlerRegistry.getHandler(actionVO.getType());
        try {
            log.info("WorkflowCallbackDispatcher#process begin handle.type:{}", handler.getClass().getSimpleName());
            handler.handle(chatContext, actionVO);
        } catch (InterruptedException e) {
            handleFallback(callBackMessage, chatContext, e);
        }
        // Records this action's type as the current one, so the next callback's transition check
        // sees it.
        CallBackUtils.updateCurrentResultActionType(chatContext.getProcessId(), actionVO.getType());
    }

    // 保留，暂时没做用
    private void handleFallback(CallBackMessage message, ChatContext context, Exception ex) {
    }

    public void process(String param) {
        doProcess(param);
    }

}
