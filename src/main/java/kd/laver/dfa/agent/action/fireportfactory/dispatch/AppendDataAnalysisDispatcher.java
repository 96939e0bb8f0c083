/*
 * Loads the report on the calling thread, captures the chat context and request id there, and
 * hands the work to FRF_ASYNC_POOL, where the task binds that context again before doing anything.
 * The task gathers data sources from every level of the report's outline with collectDataSources
 * and builds the data environments. It then sends a system and a user prompt to the model
 * synchronously and saves the extracted analysis. Last, pushAnalysis replays the saved analysis to
 * the turn as stream chunks. The caller gets no result; a failure inside the task is logged and
 * pushed to the turn as one error message.
 */
package kd.laver.dfa.agent.action.fireportfactory.dispatch;

import java.util.LinkedList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.agent.action.fireportfactory.agents.AbstractFontWebsocketFacade;
import kd.laver.dfa.agent.action.fireportfactory.streamhandler.ContentStreamHandler;
import kd.laver.dfa.agent.action.fireportfactory.streamhandler.report.AgentReportMarkdownStreamHandlerImpl;
import kd.laver.dfa.agent.agents.fireport.agent.DynamicReportAgent;
import kd.laver.dfa.agent.agents.fireport.dataloader.DataEnv;
import kd.laver.dfa.agent.agents.fireport.entity.LLmMessage;
import kd.laver.dfa.agent.agents.fireport.entity.MessageRole;
import kd.laver.dfa.agent.agents.fireport.factory.FactoryAgentCoreFactor;
import kd.laver.dfa.agent.agents.fireport.llm.CosmicLlmClientImpl;
import kd.laver.dfa.agent.agents.fireport.prompt.PromptService;
import kd.laver.dfa.agent.agents.fireport.utils.LLMResultParser;
import kd.laver.dfa.agent.chat.cache.MockStreamMsgService;
import kd.laver.dfa.common.annotation.MService;
import kd.laver.dfa.common.cache.AppCacheUtil;
import kd.laver.dfa.common.chat.MessageManager;
import kd.laver.dfa.common.chat.entity.ChatContext;
import kd.laver.dfa.common.enums.PromptEnum;
import kd.laver.dfa.common.request.ResManagerCustom;
import kd.laver.dfa.common.threads.ThreadPoolHolder;
import kd.laver.dfa.common.utils.CollectionUtils;
import kd.laver.dfa.erp.business.fireportfactory.FIReportFactoryService;
import kd.laver.dfa.erp.business.fireportfactory.FrfReportService;
import kd.laver.dfa.erp.business.fireportfactory.impl.FIReportFactoryServiceImpl;
import kd.laver.dfa.erp.business.fireportfactory.impl.FrfReportServiceImpl;
import kd.laver.dfa.erp.business.reportframework.entity.FrameworkConverter;
import kd.laver.dfa.erp.business.reportframework.entity.ParagraphDatasource;
import kd.laver.dfa.erp.common.enums.ReportStatus;
import kd.laver.dfa.erp.common.enums.TextLang;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Adds a data analysis to a report: the model analyses the report's content and the data of its
 * outline's data sources as the turn's request asks, and the analysis is appended to the saved
 * content and streamed to the turn as report document.
 */
@MService
public class AppendDataAnalysisDispatcher {
    private static final Log logger = LogFactory.getLog(AppendDataAnalysisDispatcher.class);
    private final FrfReportService frfReportService = new FrfReportServiceImpl();
    private final FIReportFactoryService fiReportFactoryService = new FIReportFactoryServiceImpl();
    private final PromptService promptService = new PromptService();

    /**
     * An unknown report throws here, on the caller's thread. The analysis runs on FRF_ASYNC_POOL.
     */
    public void doDispatch(long reportId) {
        // Fetched before the hand-off, so the task reuses this same object for the outline, the
        // data loader and both status updates.
        DynamicObject report = frfReportService.getReport(reportId);
        // The chat context and request id are read here, on the calling thread, and captured by
        // the task below.
        ChatContext context = ChatContext.getCurrent();
        String requestId = RequestContext.get().getRequestId();
        ThreadPoolHolder.FRF_ASYNC_POOL.execute(() -> {
            // Binds the captured context to the pool thread before any step runs, including the
            // error push in the catch block.
            ChatContext.put(context, requestId);
            try {
                // The analysis is a new first-level chapter named by the request.
                FrameworkConverter.Paragraph chapter = new FrameworkConverter.Paragraph();
                chapter.setParagraphName(context.getChatRequest().getPayload());
                chapter.setLevel(1);
                List<ParagraphDatasource> datasources = new LinkedList<>();
                // Takes data sources from all chapters and sub-chapters of the outline, not only
                // the top level.
                collectDataSources(FactoryAgentCoreFactor.getFactory().createFramework(report).getAllParagraphs(), datasources);
                List<DataEnv> dataEnvs = new LinkedList<>();
                // The first environment is the report's own saved content, labelled with its file
                // name, so it comes ahead of every source data set in the serialized input.
                dataEnvs.add(new DataEnv(report.getString(FIReportFactoryService.CONTENT_FIELD), report.getString("filename")));
                // The loader is built for the new chapter over the full collected source list.
                dataEnvs.addAll(DynamicReportAgent.createDataLoader(report, datasources, chapter).allDataEnvs());
                List<LLmMessage> messages = new LinkedList<>();
                messages.add(new LLmMessage(MessageRole.SYSTEM, promptService.getSelfAnalysisSystem()));
                // The user prompt is filled from the new chapter's content and title and from the
                // serialized environments, in that argument order.
                messages.add(new LLmMessage(MessageRole.USER, promptService.getSelfAnalysisUser(chapter.currentParagraphContent(),
                        DynamicReportAgent.serializeDataEnvs(dataEnvs), chapter.currentParagraphTitle())));
                // Blocks this pool thread until the model's whole answer returns; the session id
                // ties the call to the turn's session.
                String result = new CosmicLlmClientImpl(PromptEnum.DEEP_R1_GENHTML_PROMPT.getPromptId(), context.getGaiSessionId()).invokeSync(messages);
                // Takes the tagged "analysis" part of the answer, passing the raw result as the
                // third argument. The leading newline separates the appended text from the end of
                // the saved content.
                String analysis = "\n" + LLMResultParser.extractTasksContent(result, "analysis", result);
                // Saved in Chinese with the true flag before any chunk is streamed.
                fiReportFactoryService.updateReportContentExt(analysis, reportId, TextLang.ZH, true);
                pushAnalysis(report, reportId, analysis, context);
            } catch (Exception e) {
                logger.error("append_analysis_failure: {}", ExceptionUtils.getStackTrace(e));
                // The user sees only a localized generic message, while the stack trace goes to
                // the log.
                MessageManager.pushError(ResManagerCustom.loadKDString("报告生成过程中产生异常，请联系系统管理员处理", "ChatServiceManager_3", "laver-dfa-service"));
            }
        }, RequestContext.get());
    }

    /**
     * Streams the saved analysis while the report is GENERATING (the stream stops at a SUCCESS
     * report), then ends the turn.
     */
    private void pushAnalysis(DynamicObject report, long reportId, String analysis, ChatContext context) {
        frfReportService.updateReportStatus(report, ReportStatus.GENERATING);
        // The analysis is already saved, so the stream only drops its buffer when it ends.
        ContentStreamHandler stream = new AgentReportMarkdownStreamHandlerImpl(String.valueOf(reportId), TextLang.ZH) {
            @Override
            protected void storageMessageToDB(String id, String message, TextLang lang) {
                // Clears only the temporary document cache entry for this report id; no database
                // write takes place here.
                AppCacheUtil.remove(getTmpDocCacheKey(id));
            }
        };
        // The saved analysis is cut into chunks so the client receives it in the same way as a
        // live model stream.
        List<String> chunks = new MockStreamMsgService().splitTextMessage(analysis);
        for (int i = 0; i < chunks.size(); i++) {
            // Only the last chunk carries the end flag. With three chunks, only i == 2 passes
            // true. An empty chunk list sends nothing, yet the status below still turns to
            // SUCCESS.
            stream.onMessage(chunks.get(i), context, null, i == chunks.size() - 1);
        }
        // Set only after the last chunk is sent, since the stream stops once the report is
        // SUCCESS.
        frfReportService.updateReportStatusToSuccess(report);
        AbstractFontWebsocketFacade.finishAllProcesses();
    }

    /**
     * Depth-first walk: each paragraph with any configuration adds its data source, then its
     * sub-paragraphs are visited, so chapter A with children A1 and A2 yields A, A1, A2. A null or
     * empty list ends that branch.
     */
    private static void collectDataSources(List<FrameworkConverter.Paragraph> paragraphs, List<ParagraphDatasource> datasources) {
        if (CollectionUtils.isEmpty(paragraphs)) {
            return;
        }
        for (FrameworkConverter.Paragraph paragraph : paragraphs) {
            if (paragraph.hasConfigAny()) {
                datasources.add(paragraph.getParagraphDataSource());
            }
            collectDataSources(paragraph.getSubParagraphs(), datasources);
        }
    }
}
