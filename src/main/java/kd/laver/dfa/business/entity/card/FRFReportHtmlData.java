package kd.laver.dfa.business.entity.card;

/**
 * Payload of the HTML report card: build progress (0-100) of the report and, at the end, its URL.
 */
public class FRFReportHtmlData {

    private String url;
    private String docId;
    private String title;
    private Integer process;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getProcess() {
        return process;
    }

    public void setProcess(Integer process) {
        this.process = process;
    }
}
