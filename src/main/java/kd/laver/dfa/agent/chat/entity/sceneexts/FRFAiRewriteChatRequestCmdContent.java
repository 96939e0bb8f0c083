package kd.laver.dfa.agent.chat.entity.sceneexts;

/**
 * Command content of the report rewrite command: the report text to rewrite.
 */
public class FRFAiRewriteChatRequestCmdContent {

    private String rewriteReportContent;

    public String getRewriteReportContent() {
        return rewriteReportContent;
    }

    public void setRewriteReportContent(String rewriteReportContent) {
        this.rewriteReportContent = rewriteReportContent;
    }
}
