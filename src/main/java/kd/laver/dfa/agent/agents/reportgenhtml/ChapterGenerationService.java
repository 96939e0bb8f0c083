/*
 * Turns one report chapter into an HTML fragment by prompting the language model through CallLLm
 * and cleaning its reply. generateChapterHtml builds a system prompt and a user prompt with
 * PromptBuilderService and sends them. It then passes the reply to extractHtmlFromResponse, which
 * tries an <html_code> tag first and falls back to extractHtmlFromMarkdown.
 * HtmlParsingUtils.parseChapterHtml validates the extracted text. An empty result at either stage,
 * or any exception, uses up one of three attempts. Between calls the service keeps only its two
 * final collaborators.
 */
package kd.laver.dfa.agent.agents.reportgenhtml;

import java.util.LinkedList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.agent.agents.fireport.entity.LLmMessage;
import kd.laver.dfa.agent.agents.fireport.entity.MessageRole;
import kd.laver.dfa.agent.agents.fireport.utils.LLMResultParser;
import kd.laver.dfa.agent.agents.reportgenhtml.llm.CallLLm;
import kd.laver.dfa.agent.agents.reportgenhtml.utils.HtmlParsingUtils;
import kd.laver.dfa.agent.agents.reportgenhtml.utils.TemplateUtils;
import kd.laver.dfa.common.utils.StringUtils;

/**
 * 章节生成服务
 * 负责单个章节的前端代码生成
 */
public class ChapterGenerationService {

    private static final Log logger = LogFactory.getLog(ChapterGenerationService.class);

    private final CallLLm callLlm;
    private final PromptBuilderService promptBuilder;

    public ChapterGenerationService(CallLLm callLlm) {
        this.callLlm = callLlm;
        this.promptBuilder = new PromptBuilderService();
    }

    /**
     * 生成章节HTML代码
     * @param chapter 章节信息
     * @param chapterIdx 章节索引
     * @return 生成的HTML代码
     */
    public String generateChapterHtml(TemplateUtils.ChapterInfo chapter, int chapterIdx) {
        long startTime = System.currentTimeMillis();
        // Tag for correlating log lines: the chapter index plus the last four digits of the
        // millisecond clock, e.g. index 2 at 123456 ms gives CH-2-3456; it can repeat between
        // calls.
        String chapterProcessId = String.format("CH-%d-%d", chapterIdx, System.currentTimeMillis() % 10000);
        logger.info("开始处理章节 [ChapterProcessId: {}], 章节索引: {}, 章节标题: {}",
                chapterProcessId, chapterIdx, chapter.getCleanTitle());

        String chapterContent = chapter.getContent();
        String suggestedIcon = chapter.getIcon();

        // Content must be non-null: its length is read here, outside the try, so a null throws to
        // the caller before any attempt runs.
        logger.info("章节内容长度 [ChapterProcessId: {}]: {} 字符", chapterProcessId, chapterContent.length());

        // 最多重试3次
        for (int attempt = 1; attempt <= 3; attempt++) {
            try {
                // 1. 构建专用提示词
                String prompt = promptBuilder.buildChapterPrompt(
                        chapter.getCleanTitle(),
                        chapterContent,
                        suggestedIcon,
                        chapterIdx);

                // 2. 调用LLM生成HTML
                List<LLmMessage> messages = new LinkedList<>();
                // The system prompt is chosen per chapter index and goes first, ahead of the user
                // prompt.
                messages.add(new LLmMessage(MessageRole.SYSTEM, promptBuilder.getChapterSystemPrompt(chapterIdx)));
                messages.add(new LLmMessage(MessageRole.USER, prompt));

                logger.info("章节生成:开始第{}次LLM调用 [ChapterProcessId: {}]", attempt, chapterProcessId);
                String response = callLlm.retryLLm(messages, 3);
                logger.info("章节生成:LLM响应长度 [ChapterProcessId: {}]: {} 字符", chapterProcessId, response.length());

                // 3. 提取HTML内容
                String extractedContent = extractHtmlFromResponse(response, chapterProcessId);

                if (StringUtils.isEmpty(extractedContent)) {
                    logger.error("章节生成第{}次尝试：未能提取有效HTML [ChapterProcessId: {}]", attempt, chapterProcessId);
                    // An empty extraction is not reported to the caller; the loop just moves on to
                    // the next attempt.
                    continue;
                }

                // 4. 解析和校验HTML
                String cleanHtmlCode = HtmlParsingUtils.parseChapterHtml(
                        extractedContent, chapterIdx, chapter.getContent(), callLlm);

                if (StringUtils.isEmpty(cleanHtmlCode)) {
                    logger.error("章节生成第{}次尝试：HTML校验失败 [ChapterProcessId: {}]", attempt, chapterProcessId);
                    continue;
                }

                // 5. 成功，返回结果
                logger.info("章节处理成功 [ChapterProcessId: {}], 耗时: {}ms, 尝试次数: {}, 生成HTML长度: {} 字符",
                        chapterProcessId,
                        System.currentTimeMillis() - startTime,
                        attempt,
                        cleanHtmlCode.length());

                return cleanHtmlCode;

            } catch (Exception e) {
                // Exceptions from any step are logged and swallowed so the remaining attempts
                // still run.
                logger.error("章节生成第{}次尝试异常 [ChapterProcessId: {}]", attempt, chapterProcessId, e);
            }
        }

        logger.error("章节处理失败 [ChapterProcessId: {}], 已尝试3次", chapterProcessId);
        // After three failed attempts the caller receives an empty string, not null or an
        // exception, and must test for it.
        return ""; // 失败返回空字符串
    }

    /**
     * 从LLM响应中提取HTML内容
     */
    private String extractHtmlFromResponse(String response, String chapterProcessId) {
        try {
            // 清理重复HTML标签
            String cleanedResponse = HtmlParsingUtils.cleanDuplicateHtmlTags(response);

            // 1. 首先尝试从<html_code>标签提取
            String extractedContent = LLMResultParser.extractTasksContent(
                    cleanedResponse, "html_code", "");

            // An <html_code> block wins whenever it yields non-empty text; Markdown is only the
            // fallback.
            if (!StringUtils.isEmpty(extractedContent)) {
                logger.info("章节生成:成功从<html_code>标签提取内容，长度: {} 字符", extractedContent.length());
                return extractedContent;
            }

            // 2. 尝试从Markdown代码块提取
            logger.info("章节生成:未找到<html_code>标签，尝试从Markdown代码块提取");
            extractedContent = extractHtmlFromMarkdown(cleanedResponse);

            if (!StringUtils.isEmpty(extractedContent)) {
                return extractedContent;
            }

            logger.error("章节生成:无法从响应中提取HTML内容 [ChapterProcessId: {}]", chapterProcessId);
            return "";

        } catch (Exception e) {
            // Every failure, including an exception, collapses to an empty string, which
            // generateChapterHtml treats as a failed attempt.
            logger.error("章节生成:HTML内容提取异常 [ChapterProcessId: {}]", chapterProcessId, e);
            return "";
        }
    }

    /**
     * 从Markdown代码块提取HTML内容
     */
    private String extractHtmlFromMarkdown(String content) {
        try {
            String startTag = "```html";
            String endTag = "```";

            // Lowercase ```html is searched first, then ```HTML; other casings such as ```Html are
            // not recognised, and only the first block is taken.
            int startIndex = content.indexOf(startTag);
            if (startIndex == -1) {
                startTag = "```HTML";
                startIndex = content.indexOf(startTag);
            }

            if (startIndex == -1) {
                logger.info("未找到HTML代码块标记");
                return "";
            }

            startIndex += startTag.length();
            // The closing fence is searched from just after the opening tag, so the opening
            // backticks cannot match; for "```html\n<p/>\n```" the start moves from 0 to 7 and the
            // trimmed result is <p/>.
            int endIndex = content.indexOf(endTag, startIndex);

            if (endIndex == -1) {
                logger.info("未找到HTML代码块结束标记");
                return "";
            }

            String htmlContent = content.substring(startIndex, endIndex).trim();
            logger.info("从Markdown代码块提取HTML内容，长度: {} 字符", htmlContent.length());

            return htmlContent;

        } catch (Exception e) {
            logger.error("从Markdown代码块提取HTML失败", e);
            return "";
        }
    }
}
