/*
 * Runs single chat turns through HostCalls and checks the answer text: a free-text question, a
 * routing reply that is not JSON, the one_company_fin_rpt command for four stock code and date
 * pairs, and an unknown command type. answer() sends a command, waits for that process's success
 * frame and joins every message text of the process. The process that was started is identified by
 * the word it answers with. The unknown-command test reads all frames right after run, without
 * awaiting.
 */
package kd.laver.dfa.agent.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.laver.dfa.agent.HostCalls;

class ChatTurnTest {

    @BeforeEach
    void setUp() {
        HostCalls.use("chat");
    }

    @Test
    void freeTextQuestionIsRoutedAndAnsweredByTheIntentionsProcess() {
        HostCalls.run("{\"chat\": {\"processId\": \"p-j3\", \"sessionId\": \"1001\", \"payload\": \"分析一下净资产收益率\", \"chatType\": \"text\"}, \"ws\": \"ws-j3\"}");
        List<JSONObject> frames = HostCalls.await(f -> HostCalls.sent(f, "\"status\":\"success\""));
        assertTrue(HostCalls.sent(frames, "本期为12.5%，同比上升。"), frames.toString());
    }

    @Test
    void routingReplyWithoutJsonIsAnsweredAsChat() {
        HostCalls.use("chat-plain-route");
        HostCalls.run("{\"chat\": {\"processId\": \"p-j3-plain\", \"sessionId\": \"1001\", \"payload\": \"你好呀\", \"chatType\": \"text\"}, \"ws\": \"ws-j3\"}");
        // Waits for success or error, so a failed turn also ends the wait; the assertion then
        // requires the chat reply text.
        List<JSONObject> frames = HostCalls.await(f -> HostCalls.sent(f, "\"status\":\"success\"") || HostCalls.sent(f, "\"status\":\"error\""));
        assertTrue(HostCalls.sent(frames, "可以帮你解读财报"), frames.toString());
    }

    /** Each process answers with its own word, so the answer tells which process was started. */
    @Test
    void reportCommandStartsTheProcessOfItsReportMonthAndMarket() {
        // For code 600001, dates ending 12-31, 06-30 and 09-30 pick the annual, half-year and
        // quarterly processes; code 00700 with a year-end date picks the global process.
        assertEquals("年度流程", answer("p-j1-annual", "600001", "2024-12-31"));
        assertEquals("半年流程", answer("p-j1-half", "600001", "2024-06-30"));
        assertEquals("季度流程", answer("p-j1-quart", "600001", "2024-09-30"));
        assertEquals("全球流程", answer("p-j1-hk", "00700", "2024-12-31"));
    }

    @Test
    void unknownCommandTypeEndsInThePushedError() {
        HostCalls.run("{\"chat\": {\"processId\": \"p-j1-bad\", \"sessionId\": \"1001\", \"chatType\": \"command\", \"payload\": \"x\","
                + " \"command\": {\"type\": \"no_such_command\", \"content\": \"{}\"}}, \"ws\": \"ws-j1\"}");
        List<JSONObject> frames = HostCalls.frames();
        // Removes the other processes' frames in place, which needs frames() to return a
        // modifiable list; exactly one frame must remain, the error push.
        frames.removeIf(f -> !"p-j1-bad".equals(f.getJSONObject("data").getString("processId")));
        assertEquals(1, frames.size(), frames.toString());
        JSONObject data = frames.get(0).getJSONObject("data");
        assertEquals("error", data.getString("status"));
        assertEquals("对话过程中出现异常，请联系系统管理员处理", data.getJSONObject("message").getJSONObject("data").getString("text"));
    }

    private static String answer(String processId, String stockCode, String reportDate) {
        // The command content is a JSON string inside the JSON, so its quotes are escaped twice.
        HostCalls.run("{\"chat\": {\"processId\": \"" + processId + "\", \"sessionId\": \"1001\", \"chatType\": \"command\", \"payload\": \"财报分析\","
                + " \"command\": {\"type\": \"one_company_fin_rpt\", \"content\": \"{\\\"stockCode\\\":\\\"" + stockCode
                + "\\\",\\\"reportDate\\\":\\\"" + reportDate + "\\\"}\"}}, \"ws\": \"ws-j1\"}");
        // Waits until a success frame of this processId has been sent, so frames of earlier turns
        // in the shared list do not end the wait.
        List<JSONObject> frames = HostCalls.await(f -> f.stream().anyMatch(x -> isEnd(x, processId)));
        StringBuilder text = new StringBuilder();
        for (JSONObject frame : frames) {
            JSONObject data = frame.getJSONObject("data");
            JSONObject message = data.getJSONObject("message");
            // Frames of other processes and frames without a message or without a text key are
            // skipped; texts are appended in the order sent.
            if (processId.equals(data.getString("processId")) && message != null && message.getJSONObject("data").containsKey("text")) {
                text.append(message.getJSONObject("data").getString("text"));
            }
        }
        return text.toString();
    }

    /**
     * A frame ends the turn only when both its processId matches and its status is success.
     */
    private static boolean isEnd(JSONObject frame, String processId) {
        JSONObject data = frame.getJSONObject("data");
        return processId.equals(data.getString("processId")) && "success".equals(data.getString("status"));
    }
}
