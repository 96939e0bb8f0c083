/*
 * Pulls tagged sections out of language-model reply text: result blocks, referenced markdown file
 * lists, function-call arrays, agent call and generation objects, and any named tag. The tag
 * patterns use DOTALL with a non-greedy group, so a body can span lines and each opening tag pairs
 * with the nearest closing tag. The JSON parsers log a warning and return an empty value on
 * malformed content; only a null content argument throws.
 */
package kd.laver.dfa.agent.agents.fireport.utils;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.common.utils.JsonUtils;

public class LLMResultParser {
    private static final Log logger = LogFactory.getLog(LLMResultParser.class);


    /**
     * With a non-greedy group, "<result>a</result>x<result>b</result>" gives the two matches a and
     * b, not one match spanning both.
     */
    private static final String RESULT_TAG_PATTERN_STRING = "<result>(.*?)</result>";
    private static final Pattern RESULT_TAG_PATTERN = Pattern.compile(RESULT_TAG_PATTERN_STRING, Pattern.DOTALL);
    private static final String FUNCTION_CALL_TAG_PATTERN_STRING = "<function_call>(.*?)</function_call>";
    private static final Pattern FUNCTION_CALL_TAG_PATTERN = Pattern.compile(FUNCTION_CALL_TAG_PATTERN_STRING, Pattern.DOTALL); 
    private static final String AGENT_CALL_TAG_PATTERN_STRING = "<agent_call>(.*?)</agent_call>";
    private static final Pattern AGENT_CALL_TAG_PATTERN = Pattern.compile(AGENT_CALL_TAG_PATTERN_STRING, Pattern.DOTALL);
    private static final String AGENT_GEN_TAG_PATTERN_STRING = "<agent_gen>(.*?)</agent_gen>";
    private static final Pattern AGENT_GEN_TAG_PATTERN = Pattern.compile(AGENT_GEN_TAG_PATTERN_STRING, Pattern.DOTALL);
    private static final String REF_MD_TAG_PATTERN_STRING = "<ref_md>(.*?)</ref_md>";
    private static final Pattern REF_MD_TAG_PATTERN = Pattern.compile(REF_MD_TAG_PATTERN_STRING, Pattern.DOTALL);

    /**
     * For "<result> A </result><result>...</result><result>B</result>" it returns "A\nB": each
     * body is trimmed, and empty bodies and the literal "..." placeholder are dropped. With no
     * usable block it returns "".
     */
    public static String parseResult(String content) {
        Matcher matcher = RESULT_TAG_PATTERN.matcher(content);



        List<String> result_list = new ArrayList<>();
        while (matcher.find()) {
            String match_group = matcher.group(1);
            if (match_group != null) {
                String trimmed_match = match_group.trim();
                if (!trimmed_match.equals("...") && !trimmed_match.isEmpty()) {
                    result_list.add(trimmed_match);
                }
            }
        }
        if (result_list.isEmpty()) {
            return "";
        }
        return String.join("\n", result_list);
    }

    /**
     * Each ref_md body is a semicolon-separated list of names. Each trimmed name is looked up in
     * the map, and names that are unknown or have empty content are skipped silently. A name
     * listed twice is appended twice.
     */
    public static String parseReferencedMarkdownFiles(String content, Map<String, String> markdownFileToContentMap) {

        Matcher matcher = REF_MD_TAG_PATTERN.matcher(content);

        StringBuilder ref_md_content_sb=new StringBuilder();
        while(matcher.find()){
            String m = matcher.group(1);
            String[] files=m.split(";");
            for(String file_path:files){
                String trimmed_file_path=file_path.trim();
                String file_content=markdownFileToContentMap.getOrDefault(trimmed_file_path,"");
                if(file_content!=null && !file_content.isEmpty()){
                    // Each file adds a name line, a content line, a dashed separator line and a
                    // blank line.
                    ref_md_content_sb.append(String.format("文档名:%s\n文档完整内容:%s\n-------------------------\n\n",trimmed_file_path,file_content));
                }
            }
        }
        String result= ref_md_content_sb.toString();
        // Removes the blank line after the last separator, so one file "a.md" with content "x"
        // yields three lines ending in the dashes; no matches yield "".
        if(result.endsWith("\n\n")){
            result=  result.substring(0,result.length()-2);
        }else if(result.endsWith("\n")){
            result= result.substring(0,result.length()-1);
        }
        return result.trim();
    }

    /**
     * Only the first function_call block is read, and its body must be a JSON array of objects.
     * Without the tag, "[]" is parsed, which gives an empty list. With shouldReturnList false,
     * only the first call is kept; for example, [{"name":"f"},{"name":"g"}] yields just
     * {"name":"f"}. The empty and single-element lists returned here are immutable.
     */
    public static List<Map<String, Object>> parseFunctionCall(String content,boolean shouldReturnList) {
        logger.info("parseFunctionCall:{}",JSONUtils.asPretty(content));
        Objects.requireNonNull(content, "内容不能为空");
        Matcher matcher = FUNCTION_CALL_TAG_PATTERN.matcher(content);

        String matchedJsonString ="[]";
        if (matcher.find()) {
            matchedJsonString = Optional.ofNullable(matcher.group(1))
                    .map(String::trim)
                    .orElse("[]");
        }
        try {
            List<Map<String, Object>> functionCallList = JsonUtils.deserializeObject(matchedJsonString, new TypeReference<List<Map<String, Object>>>() {});
            if (functionCallList == null) {
                functionCallList = Collections.emptyList();
            }
            if (shouldReturnList) {
                return functionCallList;
            }
            return functionCallList.isEmpty() ? Collections.emptyList() : Collections.singletonList(functionCallList.get(0));
        } catch (Exception e) {
            logger.warn("解析函数调用时JSON格式错误: " + matchedJsonString, e);
            return Collections.emptyList();
        }
    }

    /**
     * Reads only the first agent_call block, as a JSON object; no tag, an empty body or bad JSON
     * gives Optional.empty().
     */
    public static Optional<Map<String, Object>> parseAgentCall(String content) {
        logger.info("parseResult:{}",JSONUtils.asPretty(content));
        Objects.requireNonNull(content, "内容不能为空");
        return parseJsonBlock(content, AGENT_CALL_TAG_PATTERN, new TypeReference<Map<String, Object>>() {});
    }

    /**
     * Same as parseAgentCall, but the generation object's values are read as strings.
     */
    public static Optional<Map<String, String>> parseAgentGeneration(String content) {
        Objects.requireNonNull(content, "内容不能为空");
        return parseJsonBlock(content, AGENT_GEN_TAG_PATTERN, new TypeReference<Map<String, String>>() {});
    }

    /**
     * Looks only at the first match. A body that is blank after trimming, malformed JSON, or the
     * JSON literal null all give Optional.empty().
     */
    @SuppressWarnings("unchecked")
    private static <T> Optional<T> parseJsonBlock(String content, Pattern pattern, TypeReference<T> typeReference) {
        Matcher matcher = pattern.matcher(content);
        if (matcher.find()) {
            String matchedJsonString = Optional.ofNullable(matcher.group(1))
                    .map(String::trim)
                    .orElse(null);
            if (matchedJsonString == null || matchedJsonString.isEmpty()) {
                return Optional.empty();
            }
            try {
                return Optional.ofNullable(JsonUtils.deserializeObject(matchedJsonString, typeReference));
            } catch (Exception e) {
                logger.warn("解析 " + pattern.pattern() + " 标签时JSON格式错误: " + matchedJsonString, e);
                return Optional.empty();
            }
        }
        return Optional.empty();
    }


    /**
     * The tag is inserted into the regex unescaped, so it should be a plain tag name. For input
     * "<tasks> a </tasks>" and tag "tasks" the result is "a". Tags holding only whitespace give
     * "", and defaultVal is returned only when the tag is absent. The pattern is compiled again on
     * every call.
     */
    public static String extractTasksContent(String xmlInput,String tag,String defaultVal)
    {
        Pattern pattern=Pattern.compile(String.format("<%s>(.*?)</%s>",tag,tag),Pattern.DOTALL);
        Matcher matcher=pattern.matcher(xmlInput);
        if(matcher.find()){
            return matcher.group(1).trim();
        }
        return defaultVal;
    }


}
