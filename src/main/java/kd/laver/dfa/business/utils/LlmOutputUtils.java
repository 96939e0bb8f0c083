package kd.laver.dfa.business.utils;

import java.util.regex.Pattern;

import kd.laver.dfa.common.files.model.FileCoverText;

/**
 * Post-processing of model output text.
 */
public final class LlmOutputUtils {

    private static final Pattern THINK_BLOCK = Pattern.compile("<think>.*?</think>", Pattern.DOTALL);
    private static final String THINK_END = "</think>";

    private LlmOutputUtils() {
    }

    /**
     * The text without its reasoning part: every &lt;think&gt;...&lt;/think&gt; block, and anything
     * before a closing tag whose opening tag is missing. Never null.
     */
    public static String removeThinkTag(String llmText) {
        if (llmText == null) {
            return "";
        }
        String text = THINK_BLOCK.matcher(llmText).replaceAll("");
        int end = text.lastIndexOf(THINK_END);
        if (end >= 0) {
            text = text.substring(end + THINK_END.length());
        }
        int open = text.indexOf("<think>");
        if (open >= 0) {
            // an unclosed reasoning block runs to the end of the text
            text = text.substring(0, open);
        }
        return text.trim();
    }

    /**
     * Puts the cover title ("main title + subtitle") in place of the report's title: the first
     * line when it is a level-one heading, otherwise a new first line.
     */
    public static String replaceRptTitle(FileCoverText cover, String markdown) {
        if (cover == null || markdown == null || markdown.isBlank()) {
            return markdown;
        }
        String title = (nullToEmpty(cover.getMainTitle()) + nullToEmpty(cover.getSubTitle())).trim();
        if (title.isEmpty()) {
            return markdown;
        }
        String text = markdown.strip();
        int lineEnd = text.indexOf('\n');
        String firstLine = lineEnd < 0 ? text : text.substring(0, lineEnd);
        String rest = lineEnd < 0 ? "" : text.substring(lineEnd + 1);
        if (firstLine.startsWith("# ") || "#".equals(firstLine.trim())) {
            return "# " + title + "\n" + rest;
        }
        return "# " + title + "\n" + text;
    }

    private static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }
}
