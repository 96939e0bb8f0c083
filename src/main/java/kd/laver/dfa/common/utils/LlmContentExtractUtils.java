package kd.laver.dfa.common.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

/**
 * Takes parts out of model replies: the JSON they carry, the text after the reasoning, and the
 * tagged sections &lt;summary&gt; and &lt;final&gt;. All methods accept null.
 */
public final class LlmContentExtractUtils {

    private static final String THINK_END = "</think>";
    private static final String SUMMARY_START = "<summary>";
    private static final String SUMMARY_END = "</summary>";
    private static final String FINAL_START = "<final>";
    private static final String FINAL_END = "</final>";

    /** Accepts the small slips models make in JSON (trailing commas, single quotes, comments). */
    private static final ObjectMapper LENIENT = JsonMapper.builder()
            .enable(JsonReadFeature.ALLOW_TRAILING_COMMA, JsonReadFeature.ALLOW_SINGLE_QUOTES,
                    JsonReadFeature.ALLOW_JAVA_COMMENTS, JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES)
            .build();

    private static final Pattern FENCE = Pattern.compile("```(?:json|JSON)?\\s*\\n?(.*?)```", Pattern.DOTALL);

    private LlmContentExtractUtils() {
    }

    /**
     * The JSON object or array in the reply: the reasoning part is skipped, then the first fenced
     * block that holds JSON is used, else the first balanced {...} or [...] of the text. Without
     * any JSON the trimmed text comes back; null stays null.
     */
    public static String extractJson(String llmText) {
        if (llmText == null) {
            return null;
        }
        String text = extractContentAfterThink(llmText).trim();
        Matcher fence = FENCE.matcher(text);
        while (fence.find()) {
            String json = balancedJson(fence.group(1));
            if (json != null) {
                return json;
            }
        }
        String json = balancedJson(text);
        return json == null ? text : json;
    }

    /**
     * The text after the last closing think tag, or the input unchanged when there is none.
     */
    public static String extractContentAfterThink(String text) {
        if (text == null) {
            return null;
        }
        int end = text.lastIndexOf(THINK_END);
        return end < 0 ? text : text.substring(end + THINK_END.length());
    }

    /**
     * The text inside &lt;summary&gt;...&lt;/summary&gt;. "" when there is no summary or its
     * closing tag has not arrived yet: the streamed reply is read again on every chunk, and the
     * summary is shown once, when it is complete.
     */
    public static String extractSummaryContent(String text) {
        return text == null || !text.contains(SUMMARY_END) ? "" : between(text, SUMMARY_START, SUMMARY_END);
    }

    /**
     * The body of the reply, outside the summary: the text after &lt;/summary&gt;, or the whole
     * reply when it has no summary section. Final tags are dropped. "" for null.
     */
    public static String extractMsgContent(String text) {
        if (text == null) {
            return "";
        }
        String body = extractContentAfterThink(text);
        int summaryEnd = body.indexOf(SUMMARY_END);
        if (summaryEnd >= 0) {
            body = body.substring(summaryEnd + SUMMARY_END.length());
        } else if (body.contains(SUMMARY_START)) {
            // the summary is not finished yet, so there is no body
            return "";
        }
        return body.replace(FINAL_START, "").replace(FINAL_END, "").trim();
    }

    /**
     * The text inside &lt;final&gt;...&lt;/final&gt; (to the end when the closing tag is still
     * missing). "" when there is no final section.
     */
    public static String extractResultContent(String text) {
        return between(text, FINAL_START, FINAL_END);
    }

    private static String between(String text, String start, String end) {
        if (text == null) {
            return "";
        }
        int from = text.indexOf(start);
        if (from < 0) {
            return "";
        }
        from += start.length();
        int to = text.indexOf(end, from);
        return (to < 0 ? text.substring(from) : text.substring(from, to)).trim();
    }

    /**
     * The JSON object or array of the text: the longest balanced {...} or [...] that parses, else
     * the longest balanced {...} (brackets inside strings are skipped), else null. Parts nested in
     * a balanced {...} are not looked at on their own.
     */
    private static String balancedJson(String text) {
        String valid = null;
        String object = null;
        int start = 0;
        while (start < text.length()) {
            char c = text.charAt(start);
            int end = c == '{' || c == '[' ? matchingEnd(text, start) : -1;
            if (end < 0) {
                start++;
                continue;
            }
            String candidate = text.substring(start, end + 1);
            if (isJson(candidate)) {
                if (valid == null || candidate.length() > valid.length()) {
                    valid = candidate;
                }
                start = end + 1;
            } else if (c == '{') {
                if (object == null || candidate.length() > object.length()) {
                    object = candidate;
                }
                start = end + 1;
            } else {
                start++;
            }
        }
        return valid != null ? valid : object;
    }

    private static boolean isJson(String candidate) {
        try {
            LENIENT.readTree(candidate);
            return true;
        } catch (JsonProcessingException e) {
            return false;
        }
    }

    private static int matchingEnd(String text, int start) {
        StringBuilder stack = new StringBuilder();
        boolean inString = false;
        boolean escaped = false;
        for (int i = start; i < text.length(); i++) {
            char c = text.charAt(i);
            if (inString) {
                if (escaped) {
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '"') {
                    inString = false;
                }
                continue;
            }
            if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                stack.append(c == '{' ? '}' : ']');
            } else if (c == '}' || c == ']') {
                if (stack.length() == 0 || stack.charAt(stack.length() - 1) != c) {
                    return -1;
                }
                stack.setLength(stack.length() - 1);
                if (stack.length() == 0) {
                    return i;
                }
            }
        }
        return -1;
    }
}
