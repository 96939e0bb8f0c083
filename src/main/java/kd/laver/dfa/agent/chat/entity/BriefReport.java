/*
 * Mutable holder for the fields of the brief report card. No method here validates or derives a
 * value. Each getter returns exactly what its setter last stored, and every field is null until
 * set.
 */
package kd.laver.dfa.agent.chat.entity;

import kd.laver.dfa.common.files.model.FileCoverText;

/**
 * The brief report card: summary, title, file type, cover text and, once generated, the file url.
 */
public class BriefReport {

    private String reportSummary;

    private String title;

    /**
     * 文件类型，如 pdf
     */
    private String type;

    /**
     * 生成文件封面用的文字，文件生成后清空
     */
    private FileCoverText fileCoverText;

    /**
     * Stays null until something calls setUrl. The class never fills it, so a null url means no
     * file has been recorded yet.
     */
    private String url;

    public String getReportSummary() {
        return reportSummary;
    }

    public void setReportSummary(String reportSummary) {
        this.reportSummary = reportSummary;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * May return null, both before the cover text is set and after it has been cleared.
     */
    public FileCoverText getFileCoverText() {
        return fileCoverText;
    }

    public void setFileCoverText(FileCoverText fileCoverText) {
        this.fileCoverText = fileCoverText;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
