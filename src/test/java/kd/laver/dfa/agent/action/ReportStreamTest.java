/*
 * Runs host calls on the frfstream folder's data and model replies and checks the frames pushed to
 * each websocket. setUp reseeds the store and clears the frame log and the websocket set before
 * every test. Rewrite and outline requests arrive as chat lines. Summary chunks arrive as
 * AICallbackService.onCallback calls, after a cache line that binds a model session to a summary
 * websocket and request id.
 */
package kd.laver.dfa.agent.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.laver.dfa.agent.HostCalls;

/**
 * Model answers streamed back through the callback services: the AI rewrite, the report outline
 * and the AI summary.
 */
class ReportStreamTest {

    /**
     * Template for an FRF_AIREWRITE command. The first %s is the processId and the second is the
     * websocket. command.content is itself a JSON string holding rewriteReportContent, so it is
     * escaped twice: once for JSON and once for Java.
     */
    private static final String REWRITE = "{\"chat\": {\"processId\": \"%s\", \"sessionId\": \"1201\", \"payload\": \"改写得更正式\","
            + " \"chatType\": \"command\", \"command\": {\"type\": \"FRF_AIREWRITE\","
            + " \"content\": \"{\\\"rewriteReportContent\\\": \\\"收入涨了不少，利润也还行。\\\"}\"}}, \"ws\": \"%s\"}";

    /**
     * A plain text chat with no command; the test expects it to be routed to the report outline
     * stream.
     */
    private static final String OUTLINE = "{\"chat\": {\"processId\": \"p-j14\", \"sessionId\": \"1401\","
            + " \"payload\": \"帮我做一份制造业年度财务报告的框架\", \"chatType\": \"text\"}, \"ws\": \"ws-j14\"}";

    @BeforeEach
    void setUp() {
        HostCalls.use("frfstream");
    }

    @Test
    void rewriteStreamsTheThinkingThenTheRewrittenTextEndingInSuccess() {
        // The answer streams from other threads, so the test waits: the wait ends when the rewrite
        // card reports success, or after 20 s.
        HostCalls.run(String.format(REWRITE, "p-j12", "ws-j12"));
        List<JSONObject> frames = HostCalls.await(f -> HostCalls.sent(f, "\"type\":\"report_ai_rewrite_card\",\"status\":\"success\""));
        // Keeps the think statuses in the order they were sent. The assertion requires exactly one
        // loading followed by one success, so a repeated loading frame would fail it.
        List<String> thinks = frames.stream().filter(f -> f.getJSONObject("data").containsKey("think"))
                .map(f -> f.getJSONObject("data").getJSONObject("think").getString("status")).collect(Collectors.toList());
        assertEquals(List.of("loading", "success"), thinks, frames.toString());
        assertTrue(HostCalls.sent(frames, "用户要正式语气"), frames.toString());
        List<JSONObject> cards = messages(frames, "report_ai_rewrite_card");
        // text() concatenates the text of every card message, so the streamed pieces must join
        // into exactly this rewrite.
        assertEquals("## 经营概况\n本期营业收入实现较大幅度增长，利润水平保持稳健。", text(cards));
        assertEquals("success", cards.get(cards.size() - 1).getString("status"));
    }

    @Test
    void rewriteOfUnreadableContentEndsInThePushedError() {
        // Here content is not JSON, so rewriteReportContent cannot be read. The generic error is
        // read with frames() and no wait, so it must already have been sent when run returns.
        HostCalls.run("{\"chat\": {\"processId\": \"p-j12-bad\", \"sessionId\": \"1201\", \"payload\": \"改写得更正式\", \"chatType\": \"command\","
                + " \"command\": {\"type\": \"FRF_AIREWRITE\", \"content\": \"收入涨了不少\"}}, \"ws\": \"ws-j12-bad\"}");
        assertTrue(HostCalls.sent(HostCalls.frames(), "对话过程中出现异常，请联系系统管理员处理"), HostCalls.frames().toString());
    }

    @Test
    void routedOutlineRequestStreamsTheOutlineAsReportFrameworkFrames() {
        HostCalls.run(OUTLINE);
        List<JSONObject> frames = outline();
        assertEquals("# 财务报告\n## 执行摘要\n### 主要财务指标概览", text(messages(frames, "text")), frames.toString());
        assertFalse(HostCalls.sent(frames, "按年报组织章节"), frames.toString());
    }

    @Test
    void summaryChunksGoToTheCachedWebsocketAndTheFinalChunkClosesTheStream() {
        // The cache line binds model session ai-sess-1 to websocket ws-sum and request sum-77. The
        // three chunks then carry text, an empty piece and the end flag.
        HostCalls.run("{\"cache\": \"ai-sess-1\", \"hash\": {\"wsId\": \"ws-sum\", \"summaryRequestId\": \"sum-77\"}}",
                summaryChunk("0", "本月收入同比增长", false),
                summaryChunk("0", "", false),
                summaryChunk("0", "", true));
        List<JSONObject> frames = HostCalls.frames();
        // Two frames, not three: the text chunk gives the first, which holds the text, and the end
        // chunk gives the second, which has status success; the empty middle chunk sends nothing.
        assertEquals(2, frames.size(), frames.toString());
        for (JSONObject frame : frames) {
            assertEquals("ws-sum", frame.getString("ws"));
            assertEquals("ai-summary", frame.getString("a"));
            assertEquals("sum-77", frame.getJSONObject("data").getString("summaryRequestId"));
        }
        assertEquals("本月收入同比增长", text(messages(frames.subList(0, 1), "text")));
        assertEquals("success", frames.get(1).getJSONObject("data").getString("status"));
    }

    @Test
    void summaryErrorChunkIsPushedAsAnErrorToTheRequestsChatNotTheSummarySocket() {
        // The rewrite on ws-j17 is started first so the error has a chat to land on. The cache
        // line binds ai-sess-2 to ws-sum2, and the chunk is moved to ai-sess-2 with errCode 500,
        // which makes its value the errMsg.
        HostCalls.run(String.format(REWRITE, "p-j17", "ws-j17"),
                "{\"cache\": \"ai-sess-2\", \"hash\": {\"wsId\": \"ws-sum2\", \"summaryRequestId\": \"sum-78\"}}",
                summaryChunk("500", "model busy", false).replace("ai-sess-1", "ai-sess-2"));
        // Waits both for the error text, built from the code and the message, and for the
        // rewrite's own success, so both streams have finished before the checks run.
        List<JSONObject> frames = HostCalls.await(f -> HostCalls.sent(f, "llm system error. code: 500, msg:model busy")
                && HostCalls.sent(f, "\"type\":\"report_ai_rewrite_card\",\"status\":\"success\""));
        assertTrue(frames.stream().anyMatch(f -> "ws-j17".equals(f.getString("ws")) && "error".equals(f.getJSONObject("data").getString("status"))
                && HostCalls.sent(List.of(f), "model busy")), frames.toString());
        // The summary websocket bound to ai-sess-2 must get no frame at all; the error goes to the
        // chat instead.
        assertFalse(frames.stream().anyMatch(f -> "ws-sum2".equals(f.getString("ws"))), frames.toString());
    }

    /**
     * Builds one streamed callback. For errCode 0, errMsg is empty; for any other code, the value
     * also becomes errMsg. chatSessionId is fixed at ai-sess-1, so callers use replace to target
     * another session.
     */
    private static String summaryChunk(String errCode, String value, boolean end) {
        return "{\"service\": \"AICallbackService\", \"method\": \"onCallback\", \"arg\": {\"errCode\": \"" + errCode
                + "\", \"errMsg\": \"" + ("0".equals(errCode) ? "" : value) + "\", \"data\": {\"seqNo\": 1, \"llmValue\": \""
                + value + "\", \"stream\": true, \"end\": " + end + ", \"chatSessionId\": \"ai-sess-1\"}}}";
    }

    /** The reportFramework frames once the last one (SUCCESS) has come. */
    private static List<JSONObject> outline() {
        // The success status may be in any frame, not only a reportFramework one; once both texts
        // are seen, only the reportFramework frames are kept.
        List<JSONObject> frames = HostCalls.await(f -> HostCalls.sent(f, "\"a\":\"reportFramework\"") && HostCalls.sent(f, "\"status\":\"success\""));
        return frames.stream().filter(f -> "reportFramework".equals(f.getString("a"))).collect(Collectors.toList());
    }

    /** The messages of the given type in the frames. */
    private static List<JSONObject> messages(List<JSONObject> frames, String type) {
        // Frames with no message map to null, and the filter drops them before the type is read.
        return frames.stream().map(f -> f.getJSONObject("data").getJSONObject("message"))
                .filter(m -> m != null && type.equals(m.getString("type"))).collect(Collectors.toList());
    }

    private static String text(List<JSONObject> messages) {
        return messages.stream().map(m -> m.getJSONObject("data").getString("text")).collect(Collectors.joining());
    }
}
