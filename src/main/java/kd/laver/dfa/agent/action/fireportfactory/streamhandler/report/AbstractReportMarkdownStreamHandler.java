/*
 * Streams generated report document text to the client and keeps the partial text in the app cache
 * until the last chunk, when the full text is saved to the report. Each call loads the report and
 * lets the subclass decide whether generation has stopped. It then pushes a document card on the
 * first chunk and sends the chunk as a "reportDocument" websocket action. Finally it either
 * appends the chunk to the cache or writes cache plus chunk to the database and clears the cache.
 * The cache entry keyed by report id also serves as the started marker, so removing it makes the
 * next chunk push a new card.
 */
package kd.laver.dfa.agent.action.fireportfactory.streamhandler.report;

import java.time.Clock;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.agent.action.fireportfactory.streamhandler.AbstractContentStreamHandler;
import kd.laver.dfa.agent.utils.WebSocketResponseBuilderService;
import kd.laver.dfa.common.cache.AppCacheUtil;
import kd.laver.dfa.common.chat.MessageManager;
import kd.laver.dfa.common.chat.SessionListener;
import kd.laver.dfa.common.chat.entity.ChatContext;
import kd.laver.dfa.common.chat.entity.ChatResponse;
import kd.laver.dfa.common.chat.entity.process.Process;
import kd.laver.dfa.common.chat.enums.ChatWsMessageType;
import kd.laver.dfa.common.chat.enums.StatusType;
import kd.laver.dfa.common.entity.json.JsonObject;
import kd.laver.dfa.erp.business.fireportfactory.FIReportFactoryService;
import kd.laver.dfa.erp.business.fireportfactory.FrfReportService;
import kd.laver.dfa.erp.business.fireportfactory.impl.FIReportFactoryServiceImpl;
import kd.laver.dfa.erp.business.fireportfactory.impl.FrfReportServiceImpl;
import kd.laver.dfa.erp.common.enums.TextLang;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 报告md文档生成内容
 */
public abstract class AbstractReportMarkdownStreamHandler extends AbstractContentStreamHandler {
    private static final Log logger = LogFactory.getLog(AgentReportMarkdownStreamHandlerImpl.class);
    private final FIReportFactoryService fiReportFactoryService = new FIReportFactoryServiceImpl();

    private final FrfReportService frfReportService = new FrfReportServiceImpl();
    /**
     * Kept as a string and parsed with Long.parseLong on each call, so a non-numeric id fails
     * inside handleMessage and is reported through pushError.
     */
    private final String reportId;

    private final TextLang lang;

    public AbstractReportMarkdownStreamHandler(final String reportId, final TextLang lang) {
        this.reportId = reportId;
        this.lang = lang;
    }

    @Override
    protected void handleMessage(String content, final ChatContext context, final Process process, final boolean isFinish) {
        try {
            String sessionId = context.getSessionId();
            String processId = context.getProcessId();
            // The report is reloaded on every chunk, which lets the stop check see status changes
            // made while streaming.
            final DynamicObject report = frfReportService.getReport(Long.parseLong(reportId));
            if (checkIfReportStopped(report, processId, lang)) {
                return;
            }

            // True only when no cache entry exists for the report. That is the first chunk of a
            // run, or the first chunk after a finish or a stop cleared the cache.
            if (!isReportGenStarted(reportId)) {
                // 构建文档卡片消息, 向前端推送
                pushDocStartMessage(report, reportId);
                // 暂停150ms再生成, 否则前端显示有异常
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    // The interrupt becomes a RuntimeException caught by the outer catch, so this
                    // chunk is neither sent nor cached.
                    throw new RuntimeException(e);
                }
            }

            String messageId = context.getMessageId();

            ChatResponse chatResponse = new ChatResponse();
            JsonObject message = new JsonObject();
            final JsonObject data = new JsonObject();
            data.put("text", Objects.isNull(content) ? "" : content);
            message.put("data", data);
            message.put("type", ChatWsMessageType.Text.getCode());
            message.put("status", isFinish ? StatusType.SUCCESS.getValue() : StatusType.LOADING.getValue());

            chatResponse.setMessage(message);
            chatResponse.setReportRequestId(getReportRequestId());

            chatResponse.setMessageId(messageId);
            chatResponse.setSessionId(sessionId);
            chatResponse.setProcessId(processId);
            chatResponse.setProcess(process);
            chatResponse.setStatus(isFinish ? StatusType.SUCCESS.getValue() : StatusType.LOADING.getValue());
            chatResponse.setTimestamp(Clock.systemDefaultZone().millis());

            final JsonObject result = WebSocketResponseBuilderService.buildResponse(chatResponse);
            SessionListener.sendWebSocketAction(context, "reportDocument", result);

            // Sending happens before caching, so a chunk that fails to send is not cached either.
            // Intermediate chunks are appended to the cache. The finishing chunk is not cached; it
            // is appended to the cached text when saving, e.g. chunks "ab" and "cd", then final
            // "e", save "abcde".
            if(!isFinish){
                addDocumentToCache(reportId, content);
            }else {
                storageMessageToDB(reportId, content, lang);
            }

        } catch (Exception e) {
            logger.error("ReportMarkdownStreamHandlerImpl_onMessage error: {}", ExceptionUtils.getStackTrace(e));
            MessageManager.pushError(e.getMessage());
        }
    }

    protected abstract String getReportRequestId();

    /**
     * 检测是否已经关闭了报告生成, 如果关了就终止
     *
     * @param report
     * @param processId
     * @param lang
     * @return
     */
    protected abstract boolean checkIfReportStopped(final DynamicObject report, final String processId, final TextLang lang);

    /**
     * 将本次对话存储进 db 中
     *
     * @param reportId
     * @param message
     * @param lang
     */
    protected void storageMessageToDB(final String reportId, final String message, final TextLang lang) {
        // Example: cache "ab" and message "c" store "abc". If there is no cache entry, only the
        // message is stored. A null message adds nothing.
        String cacheKey = getTmpDocCacheKey(reportId);
        String oldCache = AppCacheUtil.get(cacheKey);
        String fullCache = "";
        if(Objects.nonNull(oldCache)){
            fullCache = oldCache;
        }
        fullCache += Objects.isNull(message) ? "" : message;

        // Saving happens before the cache is removed, so if the save throws, the buffered text
        // stays in the cache.
        fiReportFactoryService.updateReportContentExt(fullCache, Long.parseLong(reportId), lang, false);
        AppCacheUtil.remove(cacheKey);

    }

    /**
     * 推送生成文档开始消息(前端会通过其内容绘制文档卡片)
     *
     * @param report
     * @param reportId
     */
    protected void pushDocStartMessage(final DynamicObject report, final String reportId) {
        final String status = StatusType.LOADING.getValue();
        final JsonObject message = new JsonObject();
        final JsonObject data = new JsonObject();
        data.put("docId", reportId);
        // The card title comes from the report's filename field, and progress starts at 0.
        data.put("title", report.getString("filename"));
        data.put("process", 0);
        message.put("data", data);
        message.put("type", ChatWsMessageType.ReportDocCard.getCode());
        message.put("status", status);
        MessageManager.push(null, message, StatusType.LOADING);
    }

    private boolean isReportGenStarted(final String reportId) {
        // 查询是否有对应的开始生成标记缓存，有代表已开始生成中
        String cacheKey = getTmpDocCacheKey(reportId);
        // Uses the same key as the text buffer, so any stored value counts as started, even one
        // from a chunk that added no text.
        return Objects.nonNull(AppCacheUtil.get(cacheKey, String.class, null));
    }

    /**
     * 增加临时文档缓存内容
     *
     * @param reportId
     * @param message
     */
    protected void addDocumentToCache(String reportId, String message) {
        // Example: cached "ab" plus chunk "c" stores "abc". With no entry, the chunk alone is
        // stored. A null chunk keeps the old text unchanged, or stores an empty string when there
        // was none.
        final String cacheKey = getTmpDocCacheKey(reportId);
        String oldCache = AppCacheUtil.get(cacheKey, String.class, null);
        String newCache = oldCache;
        if(Objects.isNull(oldCache)) {
            newCache = "";
        }
        newCache += Objects.isNull(message) ? "" : message;
        AppCacheUtil.put(cacheKey, newCache);
    }

    protected String getTmpDocCacheKey(String reportId) {
        // Example: report id 42 gives the key "FRF_TMP_DOC::42". The same key is used for
        // buffering, for the started check and for removal.
        return "FRF_TMP_DOC::"+reportId;
    }
}
