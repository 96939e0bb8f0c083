/*
 * Replays a chat result stored as the processed output of an IOContext, sending it over the web
 * socket as if it were being produced live. init creates a static shared thread pool and must run
 * before executeTask, which submits a TaskRunner together with the caller's RequestContext. The
 * runner sends the process steps one at a time with pauses, then each message, streaming text
 * messages in pieces, then a closing empty message. Finally it records the full stored message
 * through the session service. Each load helper parses the processed output anew, so every object
 * it returns is separate from the others.
 */
package kd.laver.dfa.agent.chat.cache;

import com.fasterxml.jackson.core.type.TypeReference;

import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.laver.dfa.common.chat.SessionListener;
import kd.laver.dfa.common.chat.entity.ChatContext;
import kd.laver.dfa.common.chat.entity.ChatResponse;
import kd.laver.dfa.common.chat.entity.process.Process;
import kd.laver.dfa.common.chat.entity.process.ProcessData;
import kd.laver.dfa.common.chat.entity.process.ProcessDetail;
import kd.laver.dfa.common.chat.enums.StatusType;
import kd.laver.dfa.common.chat.message.ChatMessage;
import kd.laver.dfa.common.chat.message.MessageData;
import kd.laver.dfa.common.chat.message.MessageType;
import kd.laver.dfa.common.chat.message.ReliefCard;
import kd.laver.dfa.common.chat.session.ChatSessionService;
import kd.laver.dfa.common.chat.session.impl.ChatSessionServiceImpl;
import kd.laver.dfa.common.entity.json.JsonObject;
import kd.laver.dfa.common.utils.CollectionUtils;
import kd.laver.dfa.common.utils.JsonUtils;
import kd.laver.dfa.common.utils.StringUtils;
import kd.laver.dfa.io.entity.context.IOContext;

/**
 * 目前用来mock流式过程
 */
public class WorkflowCacheExecutor {

    private static final Log log = LogFactory.getLog(WorkflowCacheExecutor.class);

    /**
     * 线程池名称
     */
    public static final String TASK_EXEC_THREAD_POOL_NAME ="laver-dfa-task_exec-threadpool";

    /**
     * 线程池：最小线程数量
     */
    public static final int TASK_EXEC_MIN_THREAD_NUM = 10;
    /**
     * 线程池：最大线程数量
     */
    public static final int TASK_EXEC_MAX_THREAD_NUM = 1000;

    /**
     * Static and shared by every executor instance; it stays null until init runs, so executeTask
     * needs init first.
     */
    private static ThreadPool threadPool = null;

    /**
     * 只执行单次初始化一次即可
     */
    public synchronized void init(){
        if(null==threadPool){
            // The pool name and the minimum and maximum thread counts come from the constants
            // above.
            threadPool= ThreadPools.newCachedThreadPool(TASK_EXEC_THREAD_POOL_NAME,TASK_EXEC_MIN_THREAD_NUM,TASK_EXEC_MAX_THREAD_NUM,"dfa");
        }
        log.info("完成初始化");
    }

    public void executeTask(final IOContext ioContext, RequestContext requestContext){
        // The caller's RequestContext is handed to the pool together with the runner.
        threadPool.execute(new TaskRunner(ioContext),requestContext);
    }

    public static class TaskRunner implements Runnable{

        private static final Log log = LogFactory.getLog(TaskRunner.class);

        /**
         * Source of all replayed data; its processed output is parsed again on every load call.
         */
        private final IOContext ioContext;
        private final ChatSessionService chatSessionService;

        public TaskRunner(IOContext ioContext){
            this.ioContext = ioContext;
            chatSessionService = new ChatSessionServiceImpl();
        }

        /**
         * Never returns null: blank output or a null parse result gives an empty ChatMessage.
         */
        private ChatMessage loadChatMessage(){
            String processedOutput = this.ioContext.getProcessedOutput();
            if(StringUtils.isNotBlank(processedOutput)){
                ChatMessage chatMessage = JsonUtils.deserializeObject(processedOutput, new TypeReference<ChatMessage>() {});
                if(null != chatMessage){ return chatMessage; }
            }
            return new ChatMessage();
        }

        /**
         * Parses its own copy, then resets every step to PENDING with an empty data list; run
         * sends this copy and fills it step by step.
         */
        private Process loadCachedProcessClear(){
            Process process = loadCachedProcess();
            List<ProcessDetail> details = process.getDetails();
            for(ProcessDetail detail:details){
                detail.setStatus(StatusType.PENDING.getValue());
                detail.setList(new ArrayList<ProcessData>());
            }
            process.setDetails(details);
            return process;
        }

        private Process loadCachedProcess(){
            ChatMessage chatMessage = loadChatMessage();
            return chatMessage.getProcess();
        }

        private ChatResponse loadChatResponse(ChatContext context, Process process){
            ChatResponse chatResponse = new ChatResponse();
            chatResponse.setMessageId(context.getMessageId());
            chatResponse.setSessionId(context.getSessionId());
            chatResponse.setProcessId(context.getProcessId());
            chatResponse.setTimestamp(Clock.systemDefaultZone().millis());
            chatResponse.setProcess(process);
            return chatResponse;
        }

        private ChatResponse loadChatResponse(ChatContext context, Process process, ReliefCard reliefCard){
            ChatResponse chatResponse = new ChatResponse();
            chatResponse.setMessageId(context.getMessageId());
            chatResponse.setSessionId(context.getSessionId());
            chatResponse.setProcessId(context.getProcessId());
            chatResponse.setTimestamp(Clock.systemDefaultZone().millis());
            chatResponse.setProcess(process);
            chatResponse.setEstimate(reliefCard);
            return chatResponse;
        }

        /**
         * A null statusType falls back to LOADING; messageIndex is stored on the response as
         * given.
         */
        private ChatResponse loadChatResponse(ChatContext context, Process process, ReliefCard reliefCard, JsonObject message, int messageIndex, StatusType statusType){
            ChatResponse chatResponse = new ChatResponse();
            chatResponse.setMessageId(context.getMessageId());
            chatResponse.setSessionId(context.getSessionId());
            chatResponse.setProcessId(context.getProcessId());
            chatResponse.setTimestamp(Clock.systemDefaultZone().millis());
            chatResponse.setEstimate(reliefCard);
            chatResponse.setProcess(process);
            chatResponse.setMessage(message);
            chatResponse.setMessageIndex(messageIndex);
            statusType = Optional.ofNullable(statusType).orElse(StatusType.LOADING);
            chatResponse.setStatus(statusType.getValue());
            return chatResponse;
        }

        private List<JsonObject> loadMessages(){
            ChatMessage chatMessage = loadChatMessage();
            return chatMessage.getMessages();
        }

        private ReliefCard loadReliefCard(){
            ChatMessage chatMessage = loadChatMessage();
            return chatMessage.getReliefCard();
        }

        /**
         * Empty string when the stored message has no relief card.
         */
        private String loadReliefCardTitle(){
            ChatMessage chatMessage = loadChatMessage();
            ReliefCard reliefCard = chatMessage.getReliefCard();
            return reliefCard==null?"":reliefCard.getTitle();
        }

        @Override
        public void run() {
            try {
                log.info("线程{}开始处理缓存任务,taskid:{}...", Thread.currentThread().getName());
                ChatContext chatContext = ChatContext.getCurrent();

                //模拟进度(初始化配置数据)
                Process cachedProcess = loadCachedProcessClear();
                Process process = loadCachedProcess();
                // The first push shows every step as pending.
                ChatResponse processResp = loadChatResponse(chatContext, cachedProcess);
                SessionListener.sendWebSocketChatAction(chatContext,processResp);

                //模拟reliefCard基础配置信息
                ReliefCard reliefCard = new ReliefCard();
                String reportTitle = loadReliefCardTitle();
                reliefCard.setTitle(reportTitle);
                ChatResponse reliefCardResp = loadChatResponse(chatContext,cachedProcess,reliefCard);
                SessionListener.sendWebSocketChatAction(chatContext,reliefCardResp);

                List<ProcessDetail> details = cachedProcess.getDetails();
                List<ProcessDetail> realDetails = process.getDetails();
                // Advances progress one step per pass. With three steps the statuses go
                // LOADING,PENDING,PENDING, then SUCCESS,LOADING,PENDING, then
                // SUCCESS,SUCCESS,LOADING, so the last step is still LOADING after the loop.
                // realDetails.get(i) relies on both processes coming from the same JSON, so their
                // lists match in length.
                for(int i=0;i<details.size();i++){
                    ProcessDetail detail = details.get(i);
                    detail.setStatus(StatusType.LOADING.getValue());
                    if(i>0){
                        details.get(i-1).setStatus(StatusType.SUCCESS.getValue());
                    }

                    ProcessDetail realDetail = realDetails.get(i);
                    List<ProcessData> processDataList = detail.getList();
                    List<ProcessData> realProcessDataList= realDetail.getList();
                    for(ProcessData processData:realProcessDataList){
                        // Non-blank text of copy_checking data is cleared before the item is
                        // appended, so the client sees those items without text. The message
                        // recorded at the end is parsed afresh and still contains that text.
                        if(StringUtils.isNotBlank(processData.getText()) && "copy_checking".equals(processData.getType())){
                            processData.setText("");
                        }
                        processDataList.add(processData);
                    }

                    ChatResponse processStepResp = loadChatResponse(chatContext,cachedProcess,reliefCard);
                    SessionListener.sendWebSocketChatAction(chatContext,processStepResp);
                    try {
                        // Two seconds between steps.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        // An interrupt stops the replay and keeps the thread's flag.
                        Thread.currentThread().interrupt();
                        throw new RuntimeException(e);
                    }
                }

                //模拟message
                List<JsonObject> messages = loadMessages();
                // The index i goes into every response for this message as messageIndex, so all
                // pieces of one message share it.
                for(int i=0;i<messages.size();i++){
                    JsonObject message = messages.get(i);
                    String type = message.getString("type");

                    // Text messages are streamed: MockStreamMsgService splits the text and each
                    // piece is sent in its own response. A blank text yields no pieces, so nothing
                    // is sent for that message.
                    if(MessageType.TEXT.getValue().equalsIgnoreCase(type)){
                        JsonObject messageData = message.getJsonObject("data");
                        String messageDataStr = messageData.getString("text");
                        MockStreamMsgService mockStreamMsgService = new MockStreamMsgService();
                        List<String> streamMsgList = mockStreamMsgService.splitTextMessage(messageDataStr);
                        //流式消息推出
                        for(int j=0;j<streamMsgList.size();j++){
                            // The last segment's message is marked SUCCESS, the others LOADING.
                            if(j==streamMsgList.size()-1){
                                // Written into the message's data object, then read back just
                                // below as the piece's own status.
                                messageData.put("status",StatusType.SUCCESS.getValue());
                            }else{
                                messageData.put("status",StatusType.LOADING.getValue());
                            }
                            //单个消息流
                            JsonObject segmentMessage = new JsonObject();
                            segmentMessage.put("data", new MessageData(streamMsgList.get(j)));
                            segmentMessage.put("type",MessageType.TEXT.getValue());
                            segmentMessage.put("status",messageData.getString("status"));
                            // The response status stays LOADING for every piece; only the piece's
                            // message carries SUCCESS, on the last piece.
                            ChatResponse streamMsgResp = loadChatResponse(chatContext,cachedProcess,reliefCard,segmentMessage,i,StatusType.LOADING);
                            SessionListener.sendWebSocketChatAction(chatContext,streamMsgResp);
                        }
                    }else{
                        //简报消息：进度全部置为完成
                        if(MessageType.BRIEF_REPORT.getValue().equalsIgnoreCase(type)){
                            details.forEach(detail->detail.setStatus(StatusType.SUCCESS.getValue()));
                            ChatResponse endProcessResp = loadChatResponse(chatContext,cachedProcess,reliefCard);
                            SessionListener.sendWebSocketChatAction(chatContext,endProcessResp);
                        }
                        try {
                            // Short pause before each non-text message.
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            throw new RuntimeException(e);
                        }
                        ChatResponse messageResp = loadChatResponse(chatContext,cachedProcess,reliefCard,message,i,StatusType.LOADING);
                        SessionListener.sendWebSocketChatAction(chatContext,messageResp);
                    }

                }

                //模拟完结
                if(CollectionUtils.isNotEmpty(details)&&details.stream().anyMatch(detail->StatusType.LOADING.getValue().equalsIgnoreCase(detail.getStatus()))){
                    details.forEach(detail->detail.setStatus(StatusType.SUCCESS.getValue()));
                    ChatResponse endProcessResp = loadChatResponse(chatContext,cachedProcess,reliefCard);
                    SessionListener.sendWebSocketChatAction(chatContext,endProcessResp);
                }

                // Closing empty text message. Its messageIndex is messages.size(), one past the
                // last real message (4 after messages 0 to 3), and no relief card is attached.
                JsonObject endMessage = new JsonObject();
                endMessage.put("data", new MessageData(""));
                endMessage.put("type",MessageType.TEXT.getValue());
                endMessage.put("status",StatusType.SUCCESS.getValue());
                ChatResponse endProcessResp = loadChatResponse(chatContext,cachedProcess,null,endMessage,messages.size(),StatusType.SUCCESS);
                SessionListener.sendWebSocketChatAction(chatContext,endProcessResp);

                //记录
                chatSessionService.chatComplete(chatContext.getSessionIdL(), chatContext.getProcessId(), loadChatMessage());
            } catch (Exception e) {
                log.error("缓存数据异常", e);
            }
        }
    }
}
