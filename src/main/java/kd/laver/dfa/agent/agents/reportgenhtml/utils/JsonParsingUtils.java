/*
 * Pulls a JSON payload out of model responses and offers standalone checks for it.
 * extractJsonFromResponse tries LLMResultParser, then its own fenced-block search, then falls back
 * to the trimmed response, so non-blank input never comes back empty but may come back as text
 * that is not JSON. isValidJson confirms a result by parsing it with Jackson, and cleanJsonString
 * strips a BOM and surrounding fences from a string already meant to be JSON.
 */
package kd.laver.dfa.agent.agents.reportgenhtml.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.agent.agents.fireport.utils.LLMResultParser;

import org.apache.commons.lang3.StringUtils;

public class JsonParsingUtils {
    private static final Log logger = LogFactory.getLog(JsonParsingUtils.class);

    /**
     * 从响应内容中提取JSON
     * 按优先级尝试多种提取方式
     *
     * @param response 原始响应内容
     * @return 提取的JSON字符串，提取失败返回空字符串
     */
    public static String extractJsonFromResponse(String response) {
        // commons-lang3 isEmpty treats null and "" as empty, so null yields "" instead of
        // throwing; whitespace-only input passes here and ends as "" at the fallback.
        if (StringUtils.isEmpty(response)) {
            return "";
        }

        
        // 优先级1: 使用LLMResultParser提取json代码块
        String jsonContent = LLMResultParser.extractTasksContent(response, "json", "");
        // Any non-empty result from LLMResultParser wins even if it is not valid JSON; the later
        // strategies run only when it yields nothing.
        if (!StringUtils.isEmpty(jsonContent)) {
            logger.info("从JSON代码块提取成功，长度: {} 字符", jsonContent.length());
            return jsonContent;
        }
        
        // 优先级2: 直接从markdown代码块提取
        jsonContent = extractJsonFromMarkdown(response);
        if (!StringUtils.isEmpty(jsonContent)) {
            logger.info("从Markdown代码块提取成功，长度: {} 字符", jsonContent.length());
            return jsonContent;
        }
        
        // 优先级3: 使用原始响应内容
        jsonContent = response.trim();
        // The fallback does not parse the text; isValidJson is the check for that.
        logger.info("使用原始响应，长度: {} 字符", jsonContent.length());
        
        return jsonContent;
    }

    /**
     * 从Markdown代码块中提取JSON内容
     *
     * @param content Markdown格式的内容
     * @return 提取的JSON字符串，提取失败返回空字符串
     */
    public static String extractJsonFromMarkdown(String content) {
        try {
            // 查找 ```json 标记
            String startTag = "```json";
            String endTag = "```";

            // The lowercase tag is tried before the uppercase one, and mixed case such as ```Json
            // matches neither. Example: "Result:\n```json\n{\"a\":1}\n```" gives {"a":1}; the
            // block ends at the first fence after the opener.
            int startIndex = content.indexOf(startTag);
            if (startIndex == -1) {
                // 尝试查找 ```JSON 标记
                startTag = "```JSON";
                startIndex = content.indexOf(startTag);
            }
            
            if (startIndex == -1) {
                logger.info("未找到JSON代码块标记");
                return "";
            }
            
            startIndex += startTag.length();
            int endIndex = content.indexOf(endTag, startIndex);
            
            if (endIndex == -1) {
                logger.info("未找到JSON代码块结束标记");
                return "";
            }
            
            String jsonContent = content.substring(startIndex, endIndex).trim();
            logger.info("从Markdown代码块提取JSON内容，长度: {} 字符", jsonContent.length());
            
            return jsonContent;
            
        } catch (Exception e) {
            logger.error("从Markdown代码块提取JSON失败", e);
            return "";
        }
    }
    
    /**
     * 验证JSON格式是否正确
     * 
     * @param jsonString JSON字符串
     * @return true表示格式正确，false表示格式错误
     */
    public static boolean isValidJson(String jsonString) {
        if (StringUtils.isEmpty(jsonString)) {
            return false;
        }
        
        try {
            // 使用Jackson ObjectMapper验证JSON格式
            ObjectMapper mapper = new ObjectMapper();
            mapper.readTree(jsonString);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * 清理JSON字符串，移除可能的BOM标记和多余空白字符
     *
     * @param jsonString 原始JSON字符串
     * @return 清理后的JSON字符串
     */
    public static String cleanJsonString(String jsonString) {
        if (StringUtils.isEmpty(jsonString)) {
            return jsonString;
        }
        
        // 移除BOM标记
        if (jsonString.startsWith("\uFEFF")) {
            jsonString = jsonString.substring(1);
        }
        
        // 去除首尾空白字符
        jsonString = jsonString.trim();
        
        // 移除可能的markdown标记
        if (jsonString.startsWith("```json")) {
            // Example: "```json\n{}\n```" loses the opener here and the end fence below, and the
            // final trim leaves "{}".
            jsonString = jsonString.substring(7);
        }
        if (jsonString.startsWith("```JSON")) {
            jsonString = jsonString.substring(7);
        }
        if (jsonString.endsWith("```")) {
            jsonString = jsonString.substring(0, jsonString.length() - 3);
        }
        
        return jsonString.trim();
    }
}
