package kd.laver.dfa.agent.agents.reportgenhtml.impl;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.agent.agents.reportgenhtml.ChapterGenerationService;
import kd.laver.dfa.agent.agents.reportgenhtml.GenHtmlService;
import kd.laver.dfa.agent.agents.reportgenhtml.MetadataGenerationService;
import kd.laver.dfa.agent.agents.reportgenhtml.UpdateProcessService;
import kd.laver.dfa.agent.agents.reportgenhtml.llm.CallLLm;
import kd.laver.dfa.agent.agents.reportgenhtml.utils.TemplateUtils;
import kd.laver.dfa.common.threads.ThreadPoolHolder;
import kd.laver.dfa.erp.business.fireportfactory.FIReportFactoryService;
import kd.laver.dfa.erp.business.fireportfactory.FrfReportService;
import kd.laver.dfa.erp.business.fireportfactory.impl.FrfReportServiceImpl;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the interactive HTML page of a generated report: the model writes the key indicators,
 * the chapter icons and each chapter's HTML, the page frame comes from TemplateUtils, and the page
 * is stored in the file service. Progress goes to the chat as the HTML report card.
 */
public class GenHtmlServiceImpl implements GenHtmlService {

    private static final Log log = LogFactory.getLog(GenHtmlServiceImpl.class);

    /**
     * Report field holding the report's title.
     */
    private static final String TITLE_FIELD = "filename";

    /**
     * Progress after the metadata; the chapters share CHAPTERS_PROGRESS, and storing the page
     * brings it to 100.
     */
    private static final int METADATA_PROGRESS = 10;
    private static final int CHAPTERS_PROGRESS = 80;

    private final CallLLm callLLm;

    private final FrfReportService frfReportService = new FrfReportServiceImpl();

    public GenHtmlServiceImpl(CallLLm callLLm) {
        this.callLLm = callLLm;
    }

    @Override
    public void genHtml(Long docId) {
        DynamicObject report = frfReportService.getReport(docId);
        String content = report.getString(FIReportFactoryService.CONTENT_FIELD);
        if (StringUtils.isBlank(content)) {
            throw new KDBizException("报告内容为空: " + docId);
        }
        String title = StringUtils.defaultString(report.getString(TITLE_FIELD));

        UpdateProcessService processService = new UpdateProcessService(String.valueOf(docId), title);
        processService.pushProcess(0, null);

        // 1. 拆分章节
        List<TemplateUtils.ChapterInfo> chapters = TemplateUtils.splitChapters(content, title);
        List<String> chapterTitles = new ArrayList<>(chapters.size());
        for (TemplateUtils.ChapterInfo chapter : chapters) {
            chapterTitles.add(chapter.getCleanTitle());
        }
        log.info("genHtml report {}: {} chapters", docId, chapters.size());

        // 2. 关键指标和章节图标
        MetadataGenerationService.MetadataResult metadata =
                new MetadataGenerationService(callLLm).generateMetadata(content, chapterTitles);
        for (int i = 0; i < chapters.size(); i++) {
            chapters.get(i).setIcon(metadata.getChapterIcons().get("section-" + (i + 1)));
        }
        processService.increaseProcess(METADATA_PROGRESS, null);

        // 3. 各章节HTML, 并行生成
        List<String> chapterHtmls = generateChapters(chapters, processService);

        // 4. 组装页面并上传
        // Each chapter was checked by ChapterGenerationService; the frame around it is fixed.
        String page = TemplateUtils.renderPage(title, metadata.getKeyIndicators(), chapters, chapterHtmls);
        String fileName = "report_" + docId + "_" + System.currentTimeMillis() + ".html";
        String url = FileService.upload(fileName, page.getBytes(StandardCharsets.UTF_8));
        log.info("genHtml report {}: page stored, {}", docId, url);
        processService.pushProcess(100, url);
    }

    /**
     * Chapter HTML in chapter order. Chapters are numbered from 1, like the section ids; a chapter
     * whose HTML could not be generated shows its text instead.
     */
    private List<String> generateChapters(List<TemplateUtils.ChapterInfo> chapters, UpdateProcessService processService) {
        ChapterGenerationService chapterService = new ChapterGenerationService(callLLm);
        int step = CHAPTERS_PROGRESS / chapters.size();
        List<Future<String>> futures = new ArrayList<>(chapters.size());
        for (int i = 0; i < chapters.size(); i++) {
            TemplateUtils.ChapterInfo chapter = chapters.get(i);
            int chapterIdx = i + 1;
            futures.add(ThreadPoolHolder.FRF_LLM_POOL.submit(() -> {
                try {
                    return chapterService.generateChapterHtml(chapter, chapterIdx);
                } finally {
                    processService.increaseProcess(step, null);
                }
            }, RequestContext.get()));
        }

        List<String> htmls = new ArrayList<>(chapters.size());
        for (int i = 0; i < futures.size(); i++) {
            String html = "";
            try {
                html = futures.get(i).get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new KDBizException("章节生成被中断");
            } catch (ExecutionException e) {
                log.error("chapter {} failed", i + 1, e.getCause());
            }
            if (StringUtils.isEmpty(html)) {
                log.warn("chapter {} has no html, its text is shown instead", i + 1);
                html = TemplateUtils.renderTextChapter(chapters.get(i));
            }
            htmls.add(html);
        }
        return htmls;
    }
}
