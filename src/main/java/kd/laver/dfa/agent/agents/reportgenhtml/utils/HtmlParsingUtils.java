/*
 * Validates model-generated HTML for report chapters and for whole pages, returning the accepted
 * text or an empty string as the reject signal. parseChapterHtml runs cheap string checks first,
 * then bracket balance and div/article pairing, then chart checks. When canvas IDs are not each
 * quoted exactly twice, it builds a regeneration prompt with PromptBuilderService, asks the
 * supplied CallLLm once, and accepts the reply only if its IDs then pair up. parseHtml instead
 * cuts a full document out of model output and, for template output, drops marker lines before a
 * final phrase check.
 */
package kd.laver.dfa.agent.agents.reportgenhtml.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.laver.dfa.agent.agents.fireport.entity.LLmMessage;
import kd.laver.dfa.agent.agents.fireport.entity.MessageRole;
import kd.laver.dfa.agent.agents.reportgenhtml.PromptBuilderService;
import kd.laver.dfa.agent.agents.reportgenhtml.llm.CallLLm;

/**
 * Holds no state besides the logger, and every method is static, so no instance or call order is
 * needed.
 */
public class HtmlParsingUtils {

    private static final Log logger = LogFactory.getLog(HtmlParsingUtils.class);

    /**
     * 解析并校验章节HTML片段，必要时通过大模型修复图表
     *
     * @param htmlContent 章节HTML内容
     * @return 解析后的HTML内容，如果验证失败返回空字符串
     */
    public static String parseChapterHtml(String htmlContent,int chapterIdx,String chapterContent,CallLLm callLlm) {
        // Checks run cheapest first and each failure returns "" at once, so later and costlier
        // steps, including the model call, only see fragments that passed every earlier check;
        // chapterIdx and chapterContent are used only for the regeneration prompt.
        logger.info("开始解析章节HTML片段，原始内容长度: {} 字符", htmlContent.length());
        
        // 去除首尾空白字符
        htmlContent = htmlContent.trim();
        
        // 检查内容是否为空
        if (htmlContent.isEmpty()) {
            logger.info("章节HTML内容为空");
            return "";
        }
        
        // 检查是否包含HTML标签的基本格式
        if (!htmlContent.contains("<") || !htmlContent.contains(">")) {
            // Only the presence of both characters is required here; their pairing is tested later
            // by isHtmlTagsBalanced.
            logger.info("内容不包含HTML标签");
            return "";
        }
        
        // 检查内容长度，避免过短的内容
        if (htmlContent.length() < 50) {
            // The 50-character minimum counts the trimmed text including tags, so a lone short
            // paragraph such as <p>short</p> is rejected here.
            logger.info("内容过短，可能不是有效的HTML片段，长度: {} 字符", htmlContent.length());
            return "";
        }
        
        // 检查是否包含常见的HTML标签
        boolean hasValidElements = htmlContent.contains("<div") || 
                                 htmlContent.contains("<section") ||
                                 htmlContent.contains("<article") ||
                                 htmlContent.contains("<p") ||
                                 htmlContent.contains("<h1") ||
                                 htmlContent.contains("<h2") ||
                                 htmlContent.contains("<h3") ||
                                 htmlContent.contains("<table") ||
                                 htmlContent.contains("<ul") ||
                                 htmlContent.contains("<ol");
        
        // These are substring tests, so "<p" is satisfied by any tag starting with p, such as
        // <pre>; the check only rejects content with none of these prefixes.
        if (!hasValidElements) {
            logger.info("内容缺少常见的HTML元素");
            return "";
        }
        
        // 检查是否包含基本的HTML结构
        if (!hasBasicHtmlStructure(htmlContent)) {
            logger.info("HTML结构验证失败");
            return "";
        }
        // Returns the original fragment when charts pass or the chart check throws, a regenerated
        // fragment when canvas IDs were unpaired and the reply fixed them, or "" when a chart
        // container is empty or the reply still has unpaired IDs.
        String newHtml = validateChartQuality(htmlContent,chapterIdx,chapterContent,callLlm);
        if (StringUtils.isEmpty(newHtml)){
            logger.info("图表质量检查失败");
            return "";
        }

        // From here htmlContent may be the regenerated reply, so the placeholder and DOM-call
        // check below applies to it, while the structural checks above ran on the fragment as
        // received.
        htmlContent = newHtml;

        // 检查是否包含明显的乱码或错误内容
        if (containsObviousErrors(htmlContent)) {
            logger.info("HTML内容包含明显错误");
            return "";
        }

        logger.info("章节HTML片段解析成功，最终内容长度: {} 字符", htmlContent.length());

        return htmlContent;
    }

    /**
     * 检查HTML是否包含基本结构
     */
    public static boolean hasBasicHtmlStructure(String html) {
        // 检查是否有明显的HTML语法错误
        if (html.contains("<<") || html.contains(">>")) {
            // Any occurrence rejects, including ">>" in prose or script, because this runs before
            // any tag parsing.
            logger.info("发现明显的HTML语法错误：重复的尖括号");
            return false;
        }

        // 检查尖括号是否成对（忽略属性值引号内的字符）
        if (!isHtmlTagsBalanced(html)) {
            return false;
        }

        // 检查是否至少包含一些实质性内容（不只是标签）
        String textContent = html.replaceAll("<[^>]*>", "").trim();
        // Text is what remains after deleting every <...> run; e.g. <div><p>Revenue up</p></div>
        // leaves "Revenue up", 10 characters, which passes, while one character fewer fails.
        if (textContent.length() < 10) {
            logger.info("HTML内容过少，可能只包含标签没有实际内容");
            return false;
        }

        // 检查常见的HTML元素配对（这些必须配对）
        String[] criticalTags = {"div", "article"};
        for (String tag : criticalTags) {
            int openCount = countOpenTags(html, tag);
            int closeCount = countCloseTags(html, tag);

            // Only div and article must balance, and only when at least one opener is found; other
            // tags such as p or table may stay unclosed. With these counters <div id=x> and </div>
            // form one pair.
            if (openCount > 0 && openCount != closeCount) {
                logger.info("关键标签 {} 不平衡: 开标签={}, 闭标签={}", tag, openCount, closeCount);
                return false;
            }
        }

        return true;
    }

    /**
     * 统计开标签数量
     */
    private static int countOpenTags(String html, String tagName) {
        int count = 0;
        String openTagStart = "<" + tagName;
        int index = 0;

        while ((index = html.indexOf(openTagStart, index)) != -1) {
            // 检查是否是完整的标签开始
            if (index + openTagStart.length() < html.length()) {
                char nextChar = html.charAt(index + openTagStart.length());
                if (nextChar == ' ' || nextChar == '>' || nextChar == '\t' || nextChar == '\n') {
                    count++;
                }
            }
            // Moves one character past each hit, counted or not, so the scan always progresses.
            index++;
        }

        return count;
    }

    /**
     * 统计闭标签数量
     */
    private static int countCloseTags(String html, String tagName) {
        int count = 0;
        // Only the exact "</tag>" form counts, so "</div >" or "</DIV>" are missed.
        String closeTag = "</" + tagName + ">";
        int index = 0;

        while ((index = html.indexOf(closeTag, index)) != -1) {
            count++;
            index += closeTag.length();
        }

        return count;
    }

    /**
     * 清理重复的HTML标签
     */
    public static String cleanDuplicateHtmlTags(String content) {
        if (content == null || content.isEmpty()) {
            return content;
        }

        // 检查是否有重复的```html标签
        if (!content.contains("```html")) {
            return content;
        }

        int firstStart = content.indexOf("```html");
        int lastStart = content.lastIndexOf("```html");

        // Equal first and last positions mean a single opening fence, so single-block content is
        // returned untouched.
        if (firstStart == lastStart) {
            // 只有一个```html标签，无需清理
            return content;
        }

        logger.info("检测到重复的```html标签，进行清理");

        // 找到第一个```html标签
        if (firstStart == -1) {
            return content;
        }

        // 从第一个标签开始，找到对应的结束标签
        int contentStart = firstStart + 7; // "```html"的长度

        // 找到最后一个```标签
        int lastEnd = content.lastIndexOf("```");

        if (lastEnd == -1 || lastEnd <= contentStart || lastEnd == lastStart) {
            // 没有找到正确的结束标签 (the last fence is an opener)
            return content;
        }

        // 提取实际的HTML内容
        String htmlContent = content.substring(contentStart, lastEnd).trim();

        // 移除可能存在的重复开始标签
        while (htmlContent.startsWith("```html")) {
            // Only openers sitting directly at the start are removed, repeatedly; e.g. text
            // "```html<p>x</p>" after the first opener becomes "<p>x</p>".
            htmlContent = htmlContent.substring(7).trim();
        }

        // 重新构建正确的格式
        String prefix = content.substring(0, firstStart);

        // Example: "Intro ```html <p>A</p> ``` ```html <p>B</p> ```" keeps "Intro ", then wraps
        // everything between the first opener and the last fence, giving "Intro ```html\n<p>A</p>
        // ``` ```html <p>B</p>\n```"; fences inside stay in place, and text after the last fence
        // is dropped.
        String result = prefix + "```html\n" + htmlContent + "\n```";

        logger.info("重复HTML标签清理完成，原长度: {}, 清理后长度: {}", content.length(), result.length());

        return result;
    }

    /**
     * 检查是否包含明显的错误
     */
    private static boolean containsObviousErrors(String content) {
        // 检查是否包含占位符或未完成的内容
        if (content.contains("此处将") || content.contains("将显示") || content.contains("图表将由JavaScript生成")) {
            // Any occurrence anywhere in the fragment, in visible text or in script, rejects it.
            logger.info("发现未完成内容标识");
            return true;
        }
        
        // 检查是否包含动态DOM操作代码
        if (content.contains("appendChild") || content.contains("createElement")) {
            // A plain substring test, so these names in prose or script comments reject as well.
            logger.info("发现动态DOM操作代码");
            return true;
        }
        
        return false;
    }

    /**
     * 验证图表的基本质量
     */
    private static String validateChartQuality(String htmlContent , int chapterIdx,String chapterContent,CallLLm callLlm) {
        try {
            logger.info("开始图表质量检查，内容长度: {} 字符", htmlContent.length());

            // 检查图表容器
            if (!validateChartContainers(htmlContent)) {
                logger.info("图表质量检查失败：图表容器检查未通过");
                return "";
            }
            
            // 检查Canvas ID
            List<String> canvasIds = findMissingScriptCanvasIds(htmlContent);
            // Unpaired IDs lead to one regeneration attempt; the prompt carries the chapter index,
            // current HTML, chapter source content and the offending IDs, and the reply replaces
            // the whole fragment rather than being merged into it.
            if (!canvasIds.isEmpty()) {
                logger.info("图表质量检查失败：Canvas ID检查未通过 开始修复");
                PromptBuilderService promptBuilderService = new PromptBuilderService();
                String prompt = promptBuilderService.getReGenerateCanvasPrompt(chapterIdx,htmlContent,chapterContent,canvasIds);
                List<LLmMessage> messages = new LinkedList<>();
                messages.add(new LLmMessage(MessageRole.SYSTEM,""));
                messages.add(new LLmMessage(MessageRole.USER,prompt));
                String response = callLlm.retryLLm(messages,1);
                logger.info("重新生成图表结果:{}",response);
                // Strips a surrounding ```html fence only when the whole reply is one block;
                // otherwise the trimmed reply is used as is, any prose included.
                response = extractHtmlContentForResp(response);
                logger.info("重新生成图表结果去除html标签后的结果:{}",response);
                List<String> ids = findMissingScriptCanvasIds(response);
                // A null or blank reply becomes "" above, which holds no canvas tags and passes
                // this check, so "" is returned and the caller rejects the chapter as a chart
                // failure.
                if (ids.isEmpty()){
                    return response;
                }

                logger.info("对重新生成的图表质量检查失败：Canvas ID检查未通过");

                return "";
            }
            
            logger.info("图表质量检查通过");
            return htmlContent;
            
        } catch (Exception e) {
            logger.warn("图表质量检查异常", e);
            // Any exception, including one thrown during the model call, keeps the original
            // fragment, so a failed regeneration attempt alone does not reject the chapter.
            return htmlContent; // 异常时不影响主要功能
        }
    }
    public static String extractHtmlContentForResp(String rawContent) {
        if (rawContent == null || rawContent.trim().isEmpty()) {
            return "";
        }

        // 关键：（?is） → 忽略大小写，并让 . 能匹配换行
        String regex = "(?is)^\\s*```html\\s*\\n?(.*?)\\n?\\s*```\\s*$";

        // The whole string must be one fenced block, e.g. "```HTML\n<div>x</div>\n```" yields
        // "<div>x</div>" because matching ignores case; any text before the opener or after the
        // closing fence leaves the input unstripped. Anchoring at both ends makes the lazy group
        // run to the final fence, so inner fences stay in the result.
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(rawContent);

        if (matcher.matches()) {
            return matcher.group(1).trim();
        } else {
            // 如果没有匹配到标准代码块，可能直接是HTML，返回整个内容
            return rawContent.trim();
        }
    }
    
    /**
     * 验证图表容器的基本结构
     */
    private static boolean validateChartContainers(String content) {
        try {
            // 检查chart-container divs
            String[] lines = content.split("\n");
            boolean inChartContainer = false;
            int chartContainerLines = 0;
            int chartContainerCount = 0;  // 初始化为0，因为还没有找到开始标记

            // Line-based scan: a line with the chart-container class opens a container, later
            // non-empty lines count as content, and the first line containing "</div>" closes it,
            // even when that tag closes a nested element. The marker line is never counted, even
            // if it holds the canvas itself.
            for (String line : lines) {
                String trimmed = line.trim();
                if (trimmed.contains("class=\"chart-container\"") ||
                        trimmed.contains("class='chart-container'")) {
                    inChartContainer = true;
                    chartContainerLines = 0;
                    chartContainerCount++;  // 只有在找到新容器时才增加计数
                    logger.info("发现图表容器 {}: {}", chartContainerCount, trimmed);
                }
                else if (inChartContainer && trimmed.contains("</div>")) {
                    // A line holding both content and </div>, such as <canvas
                    // id="a"></canvas></div>, closes the container without being counted, so a
                    // container whose only inner line looks like that fails.
                    if (chartContainerLines < 1) { // 图表容器至少要有1行有效内容
                        logger.info("图表容器{}内容为空, 有效行数: {}", chartContainerCount, chartContainerLines);
                        return false;
                    }
                    logger.info("图表容器{}检查通过, 有效行数: {}", chartContainerCount, chartContainerLines);
                    inChartContainer = false;
                }
                else if (inChartContainer && !trimmed.isEmpty()) {
                    chartContainerLines++;
                    logger.info("图表容器{}内容行: {}", chartContainerCount, trimmed);
                }
            }
            
            // A container still open at the end, or no container at all, does not fail the check.
            logger.info("图表容器检查通过, 找到 {} 个chart-container", chartContainerCount);
            return true;
            
        } catch (Exception e) {
            logger.warn("图表容器检查异常", e);
            return true; // 异常时不影响主要功能
        }
    }
    
    /**
     * 验证Canvas ID的一致性
     */
    private static boolean validateCanvasIds(String content) {
        try {
            Pattern canvasPattern = Pattern.compile("<canvas[^>]*id=\"([^\"]*)\"|<canvas[^>]*id='([^']*)'");
            Matcher canvasMatcher = canvasPattern.matcher(content);
            
            while (canvasMatcher.find()) {
                String canvasId = canvasMatcher.group(1) != null ? canvasMatcher.group(1) : canvasMatcher.group(2);
                if (canvasId != null && !canvasId.isEmpty()) {
                    // 计算Canvas ID在HTML中出现的次数（应该是2次：Canvas标签和JavaScript引用）
                    int count = countOccurrences(content, "\"" + canvasId + "\"") + 
                               countOccurrences(content, "'" + canvasId + "'");
                    
                    // Canvas ID应该恰好出现2次（Canvas标签定义和JavaScript引用）
                    if (count != 2) {
                        logger.info("Canvas ID {} 数量不正确: {}, 期望: 2", canvasId, count);
                        return false;
                    }
                    logger.info("Canvas ID {} 检查通过, 出现次数: {}", canvasId, count);
                }
            }
            
            return true;
            
        } catch (Exception e) {
            logger.warn("Canvas ID检查异常", e);
            return true; // 异常时不影响主要功能
        }
    }

    /**
     * 提取在HTML中没有成对出现的 canvas 元素的 ID。
     *
     * 该方法通过正则表达式查找所有 canvas 标签的 id 属性，然后统计每个带引号的 ID 在内容中出现的次数。
     * 正常情况下 ID 会出现两次（一次在 canvas 标签中，一次在 JavaScript 引用中），
     * 所以任何出现次数不等于2的 ID 都被视为“不成对”。
     *
     * @param content 要检查的 HTML 字符串。
     * @return 一个包含所有不成对 canvas ID 的列表。发生异常时返回空列表
     */
    public static List<String> findMissingScriptCanvasIds(String content) {
        // 使用 ArrayList 来收集不匹配的 ID
        List<String> missingIds = new ArrayList<>(16); // 提供一个合理的初始容量

        try {
            // 正则表达式模式：匹配 canvas 标签并捕获 id 的值（双引号或单引号内的内容）
            Pattern canvasPattern = Pattern.compile("<canvas[^>]*id=\"([^\"]*)\"|<canvas[^>]*id='([^']*)'");
            Matcher canvasMatcher = canvasPattern.matcher(content);

            // 循环查找所有匹配项
            while (canvasMatcher.find()) {
                // 根据匹配结果，group(1) 是双引号内的值，group(2) 是单引号内的值
                String canvasId = canvasMatcher.group(1) != null ? canvasMatcher.group(1) : canvasMatcher.group(2);

                // Example: canvas id="sales" plus getElementById('sales') counts 1 + 1 = 2 and
                // passes; with no script reference the count is 1, and a third quoted "sales"
                // elsewhere makes 3, and both cases are listed. An ID is listed once per canvas
                // tag carrying it, so a duplicated ID can appear twice.
                if (canvasId != null && !canvasId.isEmpty()) {
                    // 简单的字符串计数，计算 "id" 或 'id' 在内容中出现的次数
                    int count = countOccurrences(content, "\"" + canvasId + "\"") + countOccurrences(content, "'" + canvasId + "'");

                    // 一个成对的 canvas ID 会精确地出现两次
                    if (count != 2) {
                        logger.info("发现不成对的Canvas ID: " + canvasId + "，出现次数: " + count + "，期望: 2");
                        missingIds.add(canvasId);
                    } else {
                        logger.info("Canvas ID " + canvasId + " 检查通过, 出现次数: " + count);
                    }
                }
            }
            return missingIds;

        } catch (Exception e) {
            // 捕获异常，返回一个静态的空列表
            logger.error("在提取Canvas ID时发生异常: " + e.getMessage());
            // Collections.emptyList is immutable, so callers must not add to the returned list.
            return Collections.emptyList();
        }
    }
    
    /**
     * 计算字符串中指定子字符串的出现次数
     */
    private static int countOccurrences(String text, String find) {
        int count = 0;
        int lastIndex = 0;
        while ((lastIndex = text.indexOf(find, lastIndex)) != -1) {
            count++;
            // Skipping the whole match keeps counts non-overlapping: "aa" occurs once in "aaa".
            lastIndex += find.length();
        }
        return count;
    }
    
    /**
     * 检查HTML尖括号是否成对，标签内引号中的字符不计入
     */
    public static boolean isHtmlTagsBalanced(String html) {
        try {
            int openBrackets = 0;
            int closeBrackets = 0;
            boolean inTag = false;
            boolean inQuote = false;
            char quoteChar = '\0';

            // A '<' counts only outside a tag and a '>' only inside a tag and outside quotes, so
            // the counts differ by at most one and the verdict rests on ending outside any tag and
            // quote. Quotes in text between tags are ignored. Example: <a title="x>y">ok</a>
            // passes because the quoted '>' is skipped, while a trailing "<b" fails with inTag
            // still set.
            for (int i = 0; i < html.length(); i++) {
                char c = html.charAt(i);
                if (!inTag && c == '<') {
                    inTag = true;
                    openBrackets++;
                } else if (inTag && !inQuote && (c == '"' || c == '\'')) {
                    // 进入属性值的引号
                    inQuote = true;
                    quoteChar = c;
                } else if (inTag && inQuote && c == quoteChar) {
                    // 遇到相同的引号，退出属性值
                    inQuote = false;
                    quoteChar = '\0';
                } else if (inTag && !inQuote && c == '>') {
                    inTag = false;
                    closeBrackets++;
                }
            }

            boolean balanced = openBrackets == closeBrackets && !inTag && !inQuote;
            if (!balanced) {
                logger.info("HTML标签不平衡: 开括号={}, 闭括号={}, inTag={}, inQuote={}",
                        openBrackets, closeBrackets, inTag, inQuote);
            }
            return balanced;

        } catch (Exception e) {
            logger.warn("HTML标签平衡检查异常", e);
            return false; // 发生任何意外错误，都视为无效
        }
    }

    /**
     * Cuts from the first case-sensitive "<!DOCTYPE html>" through the first "</html>" after it. The
     * placeholder and DOM-call checks scan the whole content, so such text outside the document
     * still rejects it. Without fromTemplate, the page must contain html, head and body opening
     * and closing tags.
     */
    public static String parseHtml(String content, boolean fromTemplate) {
        String startTag = "<!DOCTYPE html>";
        String endTag = "</html>";

        int startIndex = content.indexOf(startTag);
        // Searching from the start index makes the end tag come after the doctype; when the
        // doctype is absent, max(…, 0) keeps indexOf valid and the -1 test below rejects anyway.
        int endIndex = content.indexOf(endTag, Math.max(startIndex, 0));

        if (startIndex == -1 || endIndex == -1) {
            logger.info("parseHtml:未解析到标签<!DOCTYPE html>或</html> 返回空");
            return "";
        }

        // Adding the tag length keeps the closing tag; e.g. "Here:\n<!DOCTYPE
        // html><html>…</html>\nDone" yields only the document, without the surrounding text.
        String htmlCode = content.substring(startIndex, endIndex + endTag.length());

        // 检查内容是否完整（基本的错误检查）
        if (content.contains("此处将") || content.contains("将显示")) {
            logger.info("parseHtml:内容包含【此处将】或【将显示】返回空");
            return "";
        }

        if (content.contains("appendChild") || content.contains("createElement")){
            logger.info("parseHtml:内容包含【appendChild】或【createElement】返回空");
            return "";
        }

        if (!fromTemplate){
            // 验证HTML结构的完整性
            try {
                if (isValidHtmlStructure(htmlCode)) {
                    return htmlCode;
                } else {
                    logger.info("parseHtml: HTML结构验证失败");
                    return "";
                }
            }catch (Exception e){
                logger.info("parseHtml: "+e.getMessage());
                return "";
            }
        }

        // 特殊处理 目前不进行结构验证
        // 按行分割content
        String[] lines = htmlCode.split("\n");

        // 过滤出不包含"@@@"的行
        List<String> cleanLines = Arrays.stream(lines)
                .filter(line -> !line.contains("@@@"))
                .collect(Collectors.toList());

        // 重新组合文本
        htmlCode = String.join("\n", cleanLines);

        // Tested after removing @@@ lines, so the phrase rejects only when it sits on a line
        // without that marker.
        if (htmlCode.contains("保持不变")){
            logger.info("parseHtml:内容包含【保持不变】 返回空");
            return "";
        }
        return htmlCode;
    }

    /**
     * 验证HTML结构的完整性
     */
    private static boolean isValidHtmlStructure(String html) {
        // 检查基本的HTML标签
        return html.contains("<html") && html.contains("</html>") &&
               html.contains("<head") && html.contains("</head>") &&
               html.contains("<body") && html.contains("</body>");
    }
}
