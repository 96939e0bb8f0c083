/*
 * Checks that a free-text request for a cost report or a finance report is answered without a
 * command. Each test runs one chat JSON and waits for a frame containing "status":"success". The
 * finance test replaces the setUp scenario with its own before running.
 */
package kd.laver.dfa.agent.chat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.laver.dfa.agent.HostCalls;

class ChatFrfRouteTest {

    @BeforeEach
    void setUp() {
        HostCalls.use("chat-frf");
    }

    @Test
    void costReportTextIsAnsweredByTheHtmlProcessWithoutSteps() {
        HostCalls.run("{\"chat\": {\"processId\": \"p-j16\", \"sessionId\": \"3001\", \"chatType\": \"text\", \"payload\": \"生成本季度成本分析报告\"}, \"ws\": \"ws-j16\"}");
        List<JSONObject> frames = HostCalls.await(f -> HostCalls.sent(f, "\"status\":\"success\""));
        assertTrue(HostCalls.sent(frames, "原材料占比下降"), frames.toString());
        // No frame's data may carry a process key, which is how the test shows that no step list
        // was pushed.
        assertTrue(frames.stream().noneMatch(f -> f.getJSONObject("data").containsKey("process")), frames.toString());
    }

    @Test
    void financeReportTextIsAnsweredByTheHtmlProcess() {
        HostCalls.use("chat-frf-finance");
        HostCalls.run("{\"chat\": {\"processId\": \"p-j16-fin\", \"sessionId\": \"3001\", \"chatType\": \"text\", \"payload\": \"生成本季度财务分析报告\"}, \"ws\": \"ws-j16\"}");
        List<JSONObject> frames = HostCalls.await(f -> HostCalls.sent(f, "\"status\":\"success\""));
        assertTrue(HostCalls.sent(frames, "经营现金流充裕"), frames.toString());
    }
}
