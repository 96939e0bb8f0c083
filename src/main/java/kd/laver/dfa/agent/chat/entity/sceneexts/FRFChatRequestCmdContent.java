package kd.laver.dfa.agent.chat.entity.sceneexts;

/**
 * Command content of the report-factory commands: the report and the client request id of the
 * report stream.
 */
public class FRFChatRequestCmdContent {

    private Long reportId;

    private String reportRequestId;

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public String getReportRequestId() {
        return reportRequestId;
    }

    public void setReportRequestId(String reportRequestId) {
        this.reportRequestId = reportRequestId;
    }
}
