/*
 * Entry points for one chat process. chat validates the request, creates the ChatContext from the
 * current request id, the user id and the request, then hands the request to IntentionRouter. Any
 * exception along that path is logged and pushed to the client as an error message rather than
 * thrown. chatStart binds the process to its session's web socket and registers it before calling
 * chat; chatStop drops both registrations and persists the last cached message, while
 * chatBackground drops only the socket binding.
 */
package kd.laver.dfa.agent.chat;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.agent.chat.intention.IntentionRouter;
import kd.laver.dfa.common.assertion.Assert;
import kd.laver.dfa.common.chat.MessageCacheHolder;
import kd.laver.dfa.common.chat.MessageManager;
import kd.laver.dfa.common.chat.SessionServiceHelper;
import kd.laver.dfa.common.chat.entity.ChatContext;
import kd.laver.dfa.common.chat.entity.ChatRequest;
import kd.laver.dfa.common.chat.message.ChatMessageCache;
import kd.laver.dfa.common.chat.session.ChatSessionService;
import kd.laver.dfa.common.chat.session.impl.ChatSessionServiceImpl;
import kd.laver.dfa.common.request.ResManagerCustom;
import kd.laver.dfa.common.user.UserCtx;
import kd.laver.dfa.common.utils.JsonUtils;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ChatManager {

    private static final Log log = LogFactory.getLog(ChatManager.class);

    private static final ChatSessionService chatSessionService = new ChatSessionServiceImpl();

    /**
     * Throws so that this static-only class can't be instantiated, not even through reflection.
     */
    private ChatManager(){
        throw new IllegalStateException("");
    }

    /**
     * Checks run in this order: request, then processId, then sessionId. chat calls this inside
     * its try block, so whatever a failing Assert raises ends up as the pushed error.
     */
    private static void validChatRequest(ChatRequest chatRequest){
        Assert.notNull(chatRequest,ResManagerCustom.loadKDString("对话思考过程参数异常：request解析失败","ChatServiceManager_0","laver-dfa-service"));
        Assert.notBlank(chatRequest.getProcessId(), ResManagerCustom.loadKDString("对话思考过程参数异常：processId为空","ChatServiceManager_1","laver-dfa-service"));
        Assert.notBlank(chatRequest.getSessionId(),ResManagerCustom.loadKDString("对话思考过程参数异常：sessionId为空","ChatServiceManager_2","laver-dfa-service"));
    }

    public static void chat(ChatRequest chatRequest){
        // 记录接收到的前端会话调用请求日志
        log.info("会话调用请求信息：{}", JsonUtils.serializeObject(chatRequest));

        try{
            //1.参数校验
            validChatRequest(chatRequest);
            //2.生成上下文
            ChatContext.create(RequestContext.get().getRequestId(), UserCtx.get().getUserId(), "", chatRequest);
            //3.执行意图路由
            IntentionRouter.routerAndInvoke(chatRequest);
        }catch (Exception exception){
            // The failure stops here: the caller returns normally, and the client receives only
            // the generic error push.
            log.error("对话过程中出现异常，请联系系统管理员处理：{}", ExceptionUtils.getStackTrace(exception));
            MessageManager.pushError(ResManagerCustom.loadKDString("对话过程中出现异常，请联系系统管理员处理","ChatServiceManager_3","laver-dfa-service"));
        }
    }

    public static void chatStart(ChatRequest chatRequest) {
        String sessionId = chatRequest.getSessionId();
        //1.绑定ws id
        SessionServiceHelper.bindWsId(chatRequest.getProcessId(), SessionServiceHelper.getWs(sessionId));//绑定带session中的ws_id
        //2.缓存当前process
        SessionServiceHelper.processChat(chatRequest.getProcessId());
        // This check sits outside chat's try block, so a blank session id is raised to the caller
        // instead of being pushed as an error. By this point the web socket binding above has
        // already used that id.
        Assert.notBlank(sessionId, "当前会话不存在，请重新打开页面");
        //3.执行对话
        chat(chatRequest);
    }

    public static void chatStop(long sessionId,String processId) {
        SessionServiceHelper.removeChatProcess(processId);
        SessionServiceHelper.removeChatWebSocket(processId);
        //持久化最后一条消息
        ChatMessageCache messageCache = MessageCacheHolder.getCacheMessage(processId);
        // Runs after the process and socket registrations are removed. The message cached for the
        // process is saved as its last message.
        chatSessionService.chatStop(sessionId, processId, messageCache.getMessage());
    }

    public static void chatBackground(String processId) {
        //删除ws，后台运行
        SessionServiceHelper.removeChatWebSocket(processId);
    }

}
