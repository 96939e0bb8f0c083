package kd.laver.dfa.agent.agents.reportgenhtml.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.exception.KDBizException;
import kd.laver.dfa.agent.agents.reportgenhtml.entity.KeyIndicator;

import org.apache.commons.lang3.StringUtils;

/**
 * HTML page template of the report and its helpers: splits the markdown report into chapters and
 * fills the page frame with the title, the key indicator cards and the chapter sections.
 */
public class TemplateUtils {

    /**
     * Page frame on the classpath. Its markers are replaced by renderPage.
     */
    private static final String TEMPLATE_PATH = "/reportgenhtml/report_template.html";

    private static final String TITLE_MARKER = "@@@TITLE@@@";
    private static final String KEY_INDICATORS_MARKER = "@@@KEY_INDICATORS@@@";
    private static final String CHAPTERS_MARKER = "@@@CHAPTERS@@@";

    /**
     * Icon used when a chapter has none, the same default the chapter prompt uses.
     */
    private static final String DEFAULT_ICON = "chart-line";

    private static final Pattern HEADING = Pattern.compile("^(#{1,6})\\s+(.*?)\\s*#*\\s*$");

    /**
     * Numbering in front of a title, e.g. "第1章 ", "2.1 ", "3、", "一、", "（二）".
     */
    private static final Pattern NUMBERING = Pattern.compile(
            "^(第[0-9一二三四五六七八九十百零]+[章节部分篇]"
                    + "|[0-9]+(?:\\.[0-9]+)+\\.?"
                    + "|[0-9]+(?:[.、．)）]|\\s)"
                    + "|[一二三四五六七八九十百零]+[、.．]"
                    + "|[（(][0-9一二三四五六七八九十]+[)）])"
                    + "\\s*[、.．:：]?\\s*");

    private TemplateUtils() {
    }

    /**
     * One chapter of the report: title without numbering, markdown body and FontAwesome icon name
     * (without the fa- prefix; empty until set).
     */
    public static class ChapterInfo {

        private final String cleanTitle;
        private final String content;
        private String icon = "";

        public ChapterInfo(String cleanTitle, String content) {
            this.cleanTitle = cleanTitle;
            this.content = content;
        }

        public String getCleanTitle() {
            return cleanTitle;
        }

        public String getContent() {
            return content;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }
    }

    /**
     * Splits the markdown into chapters at its chapter headings: the highest heading level used
     * more than once, so a single document title above the chapters is skipped. Text before the
     * first chapter heading goes into the first chapter. Without any heading the whole text is one
     * chapter titled defaultTitle.
     */
    public static List<ChapterInfo> splitChapters(String markdown, String defaultTitle) {
        String[] lines = markdown.split("\r?\n", -1);
        int[] levels = headingLevels(lines);

        int level = chapterLevel(levels);
        List<ChapterInfo> chapters = new ArrayList<>();
        if (level == 0) {
            chapters.add(new ChapterInfo(defaultTitle, markdown.trim()));
            return chapters;
        }

        String title = null;
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            if (levels[i] != level) {
                body.append(lines[i]).append('\n');
                continue;
            }
            // The text gathered before the first chapter heading stays in the first chapter.
            if (title != null) {
                chapters.add(new ChapterInfo(title, body.toString().trim()));
                body = new StringBuilder();
            }
            title = cleanTitle(lines[i]);
            if (title.isEmpty()) {
                title = defaultTitle;
            }
        }
        chapters.add(new ChapterInfo(title, body.toString().trim()));
        return chapters;
    }

    /**
     * Fills the page template: title, key indicator cards and one section per chapter. The HTML
     * of chapter i is chapterHtmls.get(i); the section ids are section-1, section-2, ... like the
     * keys of the chapter icons.
     */
    public static String renderPage(String title, List<KeyIndicator> keyIndicators,
                                    List<ChapterInfo> chapters, List<String> chapterHtmls) {
        StringBuilder sections = new StringBuilder();
        for (int i = 0; i < chapters.size(); i++) {
            ChapterInfo chapter = chapters.get(i);
            String icon = StringUtils.isBlank(chapter.getIcon()) ? DEFAULT_ICON : chapter.getIcon().trim();
            sections.append("<section id=\"section-").append(i + 1)
                    .append("\" class=\"section bg-white rounded-xl shadow-sm p-6 mb-6\">\n")
                    .append("  <h2 class=\"text-2xl font-bold text-gray-800 mb-6 flex items-center\">\n")
                    .append("    <i class=\"fas fa-").append(escape(icon)).append(" text-indigo-500 mr-3\"></i>\n")
                    .append("    ").append(escape(chapter.getCleanTitle())).append("\n")
                    .append("  </h2>\n")
                    .append(chapterHtmls.get(i)).append("\n")
                    .append("</section>\n");
        }
        String safeTitle = escape(title);
        // Chapters go in last, so text inside them is never taken for a marker.
        return loadTemplate()
                .replace(TITLE_MARKER, safeTitle)
                .replace(KEY_INDICATORS_MARKER, renderKeyIndicators(keyIndicators))
                .replace(CHAPTERS_MARKER, sections.toString());
    }

    /**
     * Plain stand-in for a chapter whose HTML could not be generated: the chapter text, escaped,
     * in one card.
     */
    public static String renderTextChapter(ChapterInfo chapter) {
        return "<div class=\"card p-5 mb-6\">\n"
                + "  <div class=\"text-gray-700 leading-relaxed\" style=\"white-space: pre-wrap;\">"
                + escape(chapter.getContent()) + "</div>\n"
                + "</div>";
    }

    private static String renderKeyIndicators(List<KeyIndicator> keyIndicators) {
        if (keyIndicators == null || keyIndicators.isEmpty()) {
            return "";
        }
        StringBuilder cards = new StringBuilder();
        cards.append("<div class=\"grid grid-cols-2 lg:grid-cols-").append(Math.min(keyIndicators.size(), 6))
                .append(" gap-4 mb-6\">\n");
        for (KeyIndicator indicator : keyIndicators) {
            String color = colorOf(indicator.getColor());
            cards.append("  <div class=\"card p-4 border-l-4 border-").append(color).append("-500\">\n")
                    .append("    <p class=\"text-sm text-gray-500\">").append(escape(indicator.getName())).append("</p>\n")
                    .append("    <p class=\"text-2xl font-bold text-").append(color).append("-600\">")
                    .append("<i class=\"fas ").append(trendIcon(indicator.getTrend())).append(" text-base mr-2\"></i>")
                    .append(escape(indicator.getValue())).append("</p>\n")
                    .append("  </div>\n");
        }
        cards.append("</div>");
        return cards.toString();
    }

    /**
     * Card color from the model's color word; anything unknown is shown as blue (neutral).
     */
    private static String colorOf(String color) {
        String value = color == null ? "" : color.trim().toLowerCase();
        switch (value) {
            case "green":
            case "yellow":
            case "red":
                return value;
            default:
                return "blue";
        }
    }

    private static String trendIcon(String trend) {
        String value = trend == null ? "" : trend.trim().toLowerCase();
        if (value.startsWith("positive") || value.equals("up")) {
            return "fa-arrow-trend-up";
        }
        if (value.startsWith("negative") || value.equals("down")) {
            return "fa-arrow-trend-down";
        }
        return "fa-minus";
    }

    /**
     * Heading level of every line (0 for a plain line); lines inside ``` fences are not headings.
     */
    private static int[] headingLevels(String[] lines) {
        int[] levels = new int[lines.length];
        boolean inFence = false;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.startsWith("```")) {
                inFence = !inFence;
                continue;
            }
            if (!inFence) {
                Matcher matcher = HEADING.matcher(line);
                if (matcher.matches()) {
                    levels[i] = matcher.group(1).length();
                }
            }
        }
        return levels;
    }

    /**
     * Heading level that starts chapters: the highest level used more than once, else the highest
     * level used, or 0 when there is no heading.
     */
    private static int chapterLevel(int[] levels) {
        int[] counts = new int[7];
        for (int level : levels) {
            counts[level]++;
        }
        for (int level = 1; level <= 6; level++) {
            if (counts[level] > 1) {
                return level;
            }
        }
        for (int level = 1; level <= 6; level++) {
            if (counts[level] > 0) {
                return level;
            }
        }
        return 0;
    }

    /**
     * Heading text without the # marks, emphasis marks and leading numbering.
     */
    private static String cleanTitle(String headingLine) {
        Matcher matcher = HEADING.matcher(headingLine.trim());
        String text = matcher.matches() ? matcher.group(2) : headingLine.trim();
        text = text.replace("**", "").replace("__", "").trim();
        String withoutNumber = NUMBERING.matcher(text).replaceFirst("").trim();
        return withoutNumber.isEmpty() ? text : withoutNumber;
    }

    private static String loadTemplate() {
        try (InputStream in = TemplateUtils.class.getResourceAsStream(TEMPLATE_PATH)) {
            if (in == null) {
                throw new KDBizException("HTML模板不存在: " + TEMPLATE_PATH);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new KDBizException("HTML模板读取失败: " + e.getMessage());
        }
    }

    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
