package kd.laver.dfa.agent.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.laver.dfa.agent.HostCalls;

/**
 * J15: FRF_APPENDANALYSIS has the model analyse the report's content and the data of its outline
 * as the request asks, streams the analysis as report document and appends it to the content. The
 * model stand-in has no answer for the prompt, so it answers with the prompt itself.
 */
class AppendAnalysisTest {

    private static final String OLD = "# 2024年经营分析报告\n营业收入同比增长12%。\n";

    private static String command(String processId, String content) {
        return "{\"chat\": {\"processId\": \"" + processId + "\", \"sessionId\": \"4001\", \"payload\": \"增加应收账款周转分析\", \"chatType\": \"command\","
                + " \"command\": {\"type\": \"FRF_APPENDANALYSIS\", \"content\": \"" + content.replace("\"", "\\\"") + "\"}}, \"ws\": \"ws-" + processId + "\"}";
    }

    private static DynamicObject report() {
        return BusinessDataServiceHelper.loadSingle(7001L, "dfa_frf_report");
    }

    @Test
    void analysisOfTheReportsDataIsStreamedAndAppendedToItsContent() {
        HostCalls.use("append");
        HostCalls.run(command("p-append", "{\"reportId\":7001,\"reportRequestId\":\"rr-1\"}"));
        List<JSONObject> frames = HostCalls.await(f -> f.stream().anyMatch(x -> "chatMessage".equals(x.getString("a"))
                && "success".equals(x.getJSONObject("data").getString("status"))));

        List<JSONObject> doc = frames.stream().filter(f -> "reportDocument".equals(f.getString("a"))).collect(Collectors.toList());
        assertTrue(HostCalls.sent(frames, "\"type\":\"report_doc_card\""), frames.toString());
        assertEquals("rr-1", doc.get(0).getJSONObject("data").getString("reportRequestId"));
        String streamed = doc.stream().map(f -> f.getJSONObject("data").getJSONObject("message").getJSONObject("data").getString("text"))
                .collect(Collectors.joining());
        String content = report().getString("reportcontent");
        assertEquals(OLD + streamed, content);
        assertEquals("SUCCESS", report().getString("status"));
        // The model was asked for the request's chapter, from the report's text and its outline's metric.
        assertTrue(streamed.contains("`# 增加应收账款周转分析` 作为开头"), streamed);
        assertTrue(streamed.contains("营业收入同比增长12%") && streamed.contains("|应收账款周转率|3.7次|"), streamed);
    }

    @Test
    void missingOrUnknownReportEndsInTheErrorPushAndLeavesTheContent() {
        HostCalls.use("append");
        HostCalls.run(command("p-noid", "{\"reportRequestId\":\"rr-2\"}"), command("p-unknown", "{\"reportId\":99997,\"reportRequestId\":\"rr-3\"}"));
        List<JSONObject> errors = HostCalls.frames().stream().filter(f -> HostCalls.sent(List.of(f), "对话过程中出现异常")).collect(Collectors.toList());

        assertEquals(List.of("ws-p-noid", "ws-p-unknown"), errors.stream().map(f -> f.getString("ws")).collect(Collectors.toList()));
        assertEquals(OLD, report().getString("reportcontent"));
    }
}
