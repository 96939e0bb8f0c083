/*
 * Holds a generated first chapter's text, its key indicators and a map of chapter icons, and
 * judges whether that output is usable. isValid checks only the text, while isFullyValid builds on
 * it by also requiring at least three indicators and at least one icon. toString reports lengths
 * and counts rather than the content itself, so a result can be logged without printing the whole
 * chapter.
 */
package kd.laver.dfa.agent.agents.reportgenhtml.entity;

import java.util.List;
import java.util.Map;

/**
 * 首章生成结果类
 * 包含首章内容、关键指标和章节图标映射
 */
public class FirstChapterResult {

    private String content;
    private List<KeyIndicator> keyIndicators;
    private Map<String, String> chapterIcons;

    // 构造函数
    public FirstChapterResult() {
    }

    public FirstChapterResult(String content, List<KeyIndicator> keyIndicators, Map<String, String> chapterIcons) {
        this.content = content;
        this.keyIndicators = keyIndicators;
        this.chapterIcons = chapterIcons;
    }

    // Getter和Setter方法
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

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
     * 验证结果是否有效
     * @return 是否有效
     */
    public boolean isValid() {
        // Null content returns false instead of throwing, and a 100-character text still fails
        // because it needs 101 characters or more.
        return content != null &&
               content.length() > 100;
    }

    /**
     * 完整验证结果是否有效
     * @return 是否有效
     */
    public boolean isFullyValid() {
        // Example: a 150-character text with 2 indicators and 5 icons fails on the indicator
        // count; each null check comes before its size() call, so null lists or maps give false
        // rather than an exception.
        return isValid() &&
               keyIndicators != null && keyIndicators.size() >= 3 &&
               chapterIcons != null && chapterIcons.size() > 0;
    }

    @Override
    public String toString() {
        // A null field is shown as count 0, so printing a partly filled result never throws.
        return "FirstChapterResult{" +
               "contentLength=" + (content != null ? content.length() : 0) +
               ", keyIndicatorsCount=" + (keyIndicators != null ? keyIndicators.size() : 0) +
               ", chapterIconsCount=" + (chapterIcons != null ? chapterIcons.size() : 0) +
               '}';
    }
}
