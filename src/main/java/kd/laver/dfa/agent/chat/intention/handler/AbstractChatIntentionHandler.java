/*
 * Base for intention handlers. doHandle records the user message in the chat session, then either
 * replays a cached workflow result or starts a new model chat run. Subclasses supply only the
 * process input parameters, through loadInvokeAgentParams, and may override buildSession. The
 * shared ChatContext is updated in place in a fixed order: first the message id, then, on a cache
 * miss, the model session id and callback config. The heartbeat is started before the user record
 * is added and before the chat is invoked.
 */
package kd.laver.dfa.agent.chat.intention.handler;

import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.agent.chat.cache.WorkflowCacheExecutor;
import kd.laver.dfa.agent.chat.entity.intention.IntentionData;
import kd.laver.dfa.agent.chat.enums.IntentionType;
import kd.laver.dfa.agent.utils.OneCompanyFinRptProcessSetHelper;
import kd.laver.dfa.common.cache.CacheUtil;
import kd.laver.dfa.common.chat.MessageManager;
import kd.laver.dfa.common.chat.entity.CallBackHandleConfig;
import kd.laver.dfa.common.chat.entity.ChatContext;
import kd.laver.dfa.common.chat.entity.ChatRequest;
import kd.laver.dfa.common.chat.enums.StatusType;
import kd.laver.dfa.common.chat.message.Message;
import kd.laver.dfa.common.chat.message.MessageData;
import kd.laver.dfa.common.chat.session.ChatSessionService;
import kd.laver.dfa.common.chat.session.impl.ChatSessionServiceImpl;
import kd.laver.dfa.common.llm.CosmicGaiServiceHelper;
import kd.laver.dfa.common.threads.ThreadPoolHolder;
import kd.laver.dfa.io.IOServiceHelper;
import kd.laver.dfa.io.entity.context.IOContext;

public abstract class AbstractChatIntentionHandler implements ChatIntentionHandler {
    /**
     * Each handler instance gets its own session service, and the factory builds a new handler per
     * request.
     */
    private final ChatSessionService chatSessionService = new ChatSessionServiceImpl();

    private static final Log logger = LogFactory.getLog(AbstractChatIntentionHandler.class);

    protected abstract Map<String, String> loadInvokeAgentParams(ChatRequest chatRequest, IntentionData intentionData);

    /**
     * Returns false when there is no cached context, so doHandle goes on to a live model call.
     * Otherwise it replays the cached workflow with the current request context and returns true.
     */
    private boolean loadCache(IOContext ioContext){
        WorkflowCacheExecutor workflowCacheExecutor = new WorkflowCacheExecutor();
        if (ioContext == null) {
            return false;
        }
        workflowCacheExecutor.init();
        workflowCacheExecutor.executeTask(ioContext, RequestContext.get());
        return true;
    }

    @Override
    public void doHandle(ChatRequest chatRequest, IntentionData intentionData) {
        Long sessionId = ChatContext.getCurrent().getSessionIdL();
        String processId = ChatContext.getCurrent().getProcessId();
        // The returned message id is written into the current ChatContext just below, before any
        // cache or model step runs.
        long messageId = this.chatSessionService.chatProcess(sessionId, processId, new MessageData(chatRequest.getPayload()));
        if (ChatContext.hasCurrent()) {
            ChatContext context = ChatContext.getCurrent();
            context.setMessageId(String.valueOf(messageId));
            ChatContext.updateCurrent(context);
        }
        // A type code with no matching enum falls back to CHAT, which then supplies both the
        // callback config and the process to invoke.
        IntentionType intentionType = Optional.ofNullable(IntentionType.getEnumByCode(intentionData.getType())).orElse(IntentionType.CHAT);
        CallBackHandleConfig callBackHandleConfig = intentionType.getCallBackHandleConfig();
        IOContext ioContext = IOServiceHelper.getIOCache(chatRequest,intentionData.getVersion());
        if (ioContext != null) {
            logger.info("3. 校验缓存:ioContextId:{}", ioContext.getId());
        } else {
            logger.error("3. 校验缓存:ioContext is null");
        }
        // On a cache hit, the user record is added against the cached context and the method
        // returns. No model session, heartbeat or chat call is started.
        if(loadCache(ioContext)) {
            IOServiceHelper.addUserRecord(chatRequest, sessionId,ioContext);
            return;
        }
        String gaiSessionId = this.buildSession();
        if (ChatContext.hasCurrent()) {
            ChatContext context = ChatContext.getCurrent();
            context.setGaiSessionId(gaiSessionId);
            context.setCallBackHandleConfig(callBackHandleConfig);
            ChatContext.updateCurrent(context);
        }
        // Subclass parameters are loaded after the context update, so they can read the new model
        // session id and callback config.
        Map<String, String> processInputParam = this.loadInvokeAgentParams(chatRequest, intentionData);
        startHeartbeat(ChatContext.getCurrent().getProcessId());
        IOServiceHelper.addUserRecord(chatRequest,intentionData.getVersion(),sessionId,processId);
        ChatContext chatContext = ChatContext.getCurrent();
        // Added after the subclass parameters, so it overwrites any "outputLang" value a subclass
        // put in the map.
        processInputParam.put("outputLang", chatContext.getOutputLang().getLanguageName());
        // The global flag selects which process id of the intention's process is invoked.
        boolean global = OneCompanyFinRptProcessSetHelper.isGlobal(chatRequest);
        CosmicGaiServiceHelper.invokeCosmicChat(gaiSessionId, intentionType.getProcess().getProcessId(global), chatRequest.getPayload(), processInputParam);
    }

    protected String buildSession() {
        return CosmicGaiServiceHelper.buildSession();
    }

    // Pushes a loading status every 30 seconds while the heartbeat flag stays in the cache
    private void startHeartbeat(String processId) {
        String key = "DFA_Heartbeat_" + processId;
        CacheUtil.put(key, "true", 600);
        // The loop runs on the heartbeat pool with the caller's RequestContext. It stops once the
        // cached flag is no longer "true", either because it is removed or because its lifetime of
        // 600 has run out. An interrupt is rethrown as a RuntimeException, which also ends the
        // loop.
        ThreadPoolHolder.FI_REPORT_HEARTBEAT_POOL.execute(() -> {
            while("true".equals(CacheUtil.get(key, String.class))) {
                try {
                    MessageManager.push(new Message(), StatusType.LOADING);
                    Thread.sleep(30000L);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }, RequestContext.get());
    }
}
