package kd.laver.dfa.common.chat.enums;

/**
 * Kind of card or message sent to the client; the code goes into the message "type".
 */
public enum ChatWsMessageType {
    /**
     * 文本消息
     */
    Text("text"),
    /**
     * 报告文档卡片
     */
    ReportDocCard("report_doc_card"),
    /**
     * 报告网页卡片
     */
    ReportHtmlCard("report_html_card"),
    /**
     * 报告改写卡片
     */
    ReportAiRewriteCard("report_ai_rewrite_card");

    private final String code;

    ChatWsMessageType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
