/*
 * Asks the language model for report metadata, meaning key indicators and chapter icons, and turns
 * its JSON reply into a MetadataResult. generateMetadata builds prompts with PromptBuilderService,
 * sends them through CallLLm and hands the reply to parseMetadataResponse. It repeats this up to
 * three times until the result passes MetadataResult.isValid. A parse failure yields an empty
 * result, which is invalid and so uses up an attempt. After three misses, createDefaultMetadata
 * returns empty collections rather than null.
 */
package kd.laver.dfa.agent.agents.reportgenhtml;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.agent.agents.fireport.entity.LLmMessage;
import kd.laver.dfa.agent.agents.fireport.entity.MessageRole;
import kd.laver.dfa.agent.agents.reportgenhtml.entity.KeyIndicator;
import kd.laver.dfa.agent.agents.reportgenhtml.llm.CallLLm;
import kd.laver.dfa.agent.agents.reportgenhtml.utils.JsonParsingUtils;

/**
 * 元数据生成服务
 * 负责生成关键指标和章节图标
 */
public class MetadataGenerationService {

    private static final Log logger = LogFactory.getLog(MetadataGenerationService.class);

    private final CallLLm callLlm;
    private final PromptBuilderService promptBuilder;

    public MetadataGenerationService(CallLLm callLlm) {
        this.callLlm = callLlm;
        this.promptBuilder = new PromptBuilderService();
    }

    /**
     * 元数据生成结果
     */
    public static class MetadataResult {
        /**
         * Both collections start empty, so a result built without setters reports zero indicators
         * and icons instead of throwing.
         */
        private List<KeyIndicator> keyIndicators = new ArrayList<>();
        private Map<String, String> chapterIcons = new HashMap<>();

        public List<KeyIndicator> getKeyIndicators() {
            return keyIndicators;
        }

        public void setKeyIndicators(List<KeyIndicator> keyIndicators) {
            this.keyIndicators = keyIndicators;
        }

        public Map<String, String> getChapterIcons() {
            return chapterIcons;
        }

        public void setChapterIcons(Map<String, String> chapterIcons) {
            this.chapterIcons = chapterIcons;
        }

        /**
         * Valid means at least three indicators and at least one icon; for example, two indicators
         * with five icons fails and forces another attempt.
         */
        public boolean isValid() {
            return keyIndicators != null && keyIndicators.size() >= 3 &&
                    chapterIcons != null && chapterIcons.size() > 0;
        }
    }

    /**
     * 生成元数据（关键指标和图标）
     */
    public MetadataResult generateMetadata(String fullDocumentContent, List<String> chapterTitles) {
        // Log tag from the last four digits of the millisecond clock, e.g. 123456 ms gives
        // META-3456; it can repeat between calls.
        String metadataId = String.format("META-%d", System.currentTimeMillis() % 10000);
        // chapterTitles must be non-null, since its size is read here, outside the try.
        logger.info("开始生成元数据 [MetadataId: {}], 章节数量: {}", metadataId, chapterTitles.size());

        // 最多重试3次
        for (int attempt = 1; attempt <= 3; attempt++) {
            try {
                // 1. 构建专用提示词
                String prompt = promptBuilder.buildMetadataPrompt(fullDocumentContent, chapterTitles);

                // 2. 调用LLM生成
                List<LLmMessage> messages = new LinkedList<>();
                messages.add(new LLmMessage(MessageRole.SYSTEM, promptBuilder.getMetadataSystemPrompt()));
                messages.add(new LLmMessage(MessageRole.USER, prompt));

                logger.info("元数据生成:开始第{}次LLM调用 [MetadataId: {}]", attempt, metadataId);
                // Each outer attempt passes 3 to retryLLm, a count separate from the loop's three
                // attempts.
                String response = callLlm.retryLLm(messages, 3);

                // 3. 解析JSON响应
                MetadataResult result = parseMetadataResponse(response, metadataId);

                if (result.isValid()) {
                    logger.info("元数据生成成功 [MetadataId: {}], 尝试次数: {}, 指标数: {}, 图标数: {}",
                            metadataId,
                            attempt,
                            result.getKeyIndicators().size(),
                            result.getChapterIcons().size());
                    return result;
                }

                // A well-formed but invalid result is discarded, and the loop asks the model again
                // with the same prompt.
                logger.warn("元数据生成第{}次尝试无效 [MetadataId: {}]", attempt, metadataId);

            } catch (Exception e) {
                logger.warn("元数据生成第{}次尝试异常 [MetadataId: {}]", attempt, metadataId, e);
            }
        }

        // 失败则返回默认值
        logger.warn("元数据生成失败，使用默认值 [MetadataId: {}]", metadataId);
        // Callers always receive a non-null result, but after total failure it holds no indicators
        // and no icons, so isValid on it is false.
        return createDefaultMetadata();
    }

    /**
     * 解析元数据响应为JSON对象
     */
    private MetadataResult parseMetadataResponse(String response, String metadataId) {
        try {
            // 从响应中提取JSON内容
            String jsonContent = JsonParsingUtils.extractJsonFromResponse(response);

            // 解析JSON
            ObjectMapper mapper = new ObjectMapper();
            JsonNode rootNode = mapper.readTree(jsonContent);

            MetadataResult result = new MetadataResult();

            // 解析关键指标
            if (rootNode.has("keyIndicators")) {
                List<KeyIndicator> indicators = new ArrayList<>();
                JsonNode indicatorsNode = rootNode.get("keyIndicators");

                // Iterating a JsonNode yields array elements, or the field values when
                // keyIndicators is an object.
                for (JsonNode indicatorNode : indicatorsNode) {
                    KeyIndicator indicator = new KeyIndicator();
                    // JsonNode.get returns null for an absent field, so one indicator missing
                    // name, value, trend or color throws here, and the catch discards the whole
                    // reply, not just that entry.
                    indicator.setName(indicatorNode.get("name").asText());
                    indicator.setValue(indicatorNode.get("value").asText());
                    indicator.setTrend(indicatorNode.get("trend").asText());
                    indicator.setColor(indicatorNode.get("color").asText());

                    // Entries failing KeyIndicator.isValid are dropped, so the three-indicator
                    // minimum is counted after this filter.
                    if (indicator.isValid()) {
                        indicators.add(indicator);
                    }
                }

                result.setKeyIndicators(indicators);
            }

            // 解析章节图标
            if (rootNode.has("chapterIcons")) {
                Map<String, String> icons = new HashMap<>();
                JsonNode iconsNode = rootNode.get("chapterIcons");

                // Every field of chapterIcons is copied with its key exactly as the model wrote it
                // and its value converted with asText.
                Iterator<Map.Entry<String, JsonNode>> fields = iconsNode.fields();
                while (fields.hasNext()) {
                    Map.Entry<String, JsonNode> entry = fields.next();
                    icons.put(entry.getKey(), entry.getValue().asText());
                }

                result.setChapterIcons(icons);
            }

            logger.info("元数据响应解析成功 [MetadataId: {}]: 指标数={}, 图标数={}",
                    metadataId,
                    result.getKeyIndicators().size(),
                    result.getChapterIcons().size());

            return result;

        } catch (Exception e) {
            logger.warn("元数据响应解析失败 [MetadataId: {}]", metadataId, e);
            // An empty result here fails isValid, so a bad reply counts as a failed attempt rather
            // than an error for the caller.
            return new MetadataResult();
        }
    }

    /**
     * 创建默认元数据
     */
    private MetadataResult createDefaultMetadata() {
        MetadataResult result = new MetadataResult();

        // 默认关键指标
        result.setKeyIndicators(new ArrayList<>());

        // 默认图标
        result.setChapterIcons(new HashMap<>());

        return result;
    }

    /**
     * 根据标题获取默认图标
     */
    private String getDefaultIconForTitle(String title) {
        // Checks run in order and the first match wins: a title like 资产负债分析 contains 资产, so it
        // gets balance-scale even though 分析 matches a later branch. Lowercasing only affects Latin
        // letters, and a title matching nothing falls back to chart-line.
        String lowerTitle = title.toLowerCase();
        if (lowerTitle.contains("资产") || lowerTitle.contains("负债")) {
            return "balance-scale";
        } else if (lowerTitle.contains("利润") || lowerTitle.contains("收入")) {
            return "chart-line";
        } else if (lowerTitle.contains("现金流")) {
            return "money-bill-wave";
        } else if (lowerTitle.contains("偿债") || lowerTitle.contains("风险")) {
            return "shield-alt";
        } else if (lowerTitle.contains("分析") || lowerTitle.contains("评估")) {
            return "chart-bar";
        }
        return "chart-line"; // 默认图标
    }
}
