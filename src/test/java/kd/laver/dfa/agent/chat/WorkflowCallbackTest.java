/*
 * Replays a whole workflow in one HostCalls.run: the chat request, a plug-in action, then model
 * callbacks in order, and checks the frames of one processId. Callbacks are tied to the turn by
 * the session id that nextGaiSession predicts, so it has to run immediately before run. The report
 * test checks the steps, the text joined between the final tags, that a callback of another
 * session is ignored, and that the brief report card points at a file starting with %PDF. The
 * default test checks the thinking card, a summary pushed once it is closed, the text after it and
 * the text pushed for an error callback.
 */
package kd.laver.dfa.agent.chat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.gai.GaiService;
import kd.laver.dfa.agent.HostCalls;

class WorkflowCallbackTest {

    @BeforeEach
    void setUp() {
        HostCalls.use("chat-callback");
    }

    /**
     * A quarterly report turn: the process calls the plug-in that caches the brief report, then
     * sends steps, the report text and the end; the brief report becomes a stored PDF.
     */
    @Test
    void reportCallbacksShowStepsAndAnswerAndEndInThePdfBriefReport() throws Exception {
        String gai = nextGaiSession();
        // getFinData is called with the same stock code and date as the command, before any model
        // callback arrives.
        HostCalls.run("{\"chat\": {\"processId\": \"p-j7\", \"sessionId\": \"5001\", \"chatType\": \"command\", \"payload\": \"甲公司三季报分析\","
                        + " \"command\": {\"type\": \"one_company_fin_rpt\", \"content\": \"{\\\"stockCode\\\":\\\"600001\\\",\\\"reportDate\\\":\\\"2024-09-30\\\"}\"}}, \"ws\": \"ws-j7\"}",
                "{\"action\": \"kd.laver.dfa.agent.action.fireportanalysis.GetFinDataPlugin\", \"name\": \"getFinData\", \"params\": {\"stockCode\": \"600001\", \"reportDate\": \"2024-09-30\"}}",
                callback(gai, "waiting", "{}"),
                callback(gai, "initial", "{}"),
                callback(gai, "multiMsg", "{\"msgList\": [{\"value\": \"{\\\"type\\\":\\\"analysis_planning\\\",\\\"title\\\":\\\"规划\\\",\\\"refreshTime\\\":0,"
                        + "\\\"stepIndex\\\":0,\\\"stepDetailMsgList\\\":[\\\"读取三季报\\\"],\\\"lastStep\\\":true}\"}]}"),
                callback(gai, "multiMsg", "{\"msgList\": [{\"value\": \"{\\\"type\\\":\\\"quart_message1\\\",\\\"title\\\":\\\"%s\\\",\\\"refreshTime\\\":0,"
                        + "\\\"stepIndex\\\":1,\\\"stepDetailMsgList\\\":[\\\"整理利润表\\\"],\\\"lastStep\\\":false}\"}, {\"value\": \"业绩概览\"}]}"),
                callback(gai, "think_chat", "{\"message\": \"先看收入\"}"),
                callback(gai, "chat", "{\"message\": \"<final># 一、业绩概览\\n营业收入同比增长8%，\"}"),
                callback("gai-session-other", "chat", "{\"message\": \"别的会话的内容\"}"),
                callback(gai, "chat", "{\"message\": \"净利润增长12%。</final>\"}"),
                callback(gai, "waitingDone", "{}"));
        List<JSONObject> frames = frames("p-j7");
        assertTrue(HostCalls.sent(frames, "\"title\":\"业绩概览\"") && HostCalls.sent(frames, "整理利润表"), frames.toString());
        assertTrue(HostCalls.sent(frames, "# 一、业绩概览\\n营业收入同比增长8%，净利润增长12%。"), frames.toString());
        assertFalse(HostCalls.sent(frames, "别的会话"), frames.toString());
        // Takes the frame before the last one. By then every step must be success, and its message
        // is the brief_report card.
        JSONObject last = frames.get(frames.size() - 2).getJSONObject("data");
        assertTrue(last.getJSONObject("process").getJSONArray("details").stream()
                .allMatch(d -> "success".equals(((JSONObject) d).getString("status"))), last.toString());
        JSONObject report = last.getJSONObject("message");
        assertEquals("brief_report", report.getString("type"));
        assertEquals("success", report.getString("status"));
        // The url is a file URI, and the file's first four bytes must be the PDF header.
        byte[] pdf = Files.readAllBytes(Path.of(URI.create(report.getJSONObject("data").getString("url"))));
        assertArrayEquals("%PDF".getBytes(StandardCharsets.US_ASCII), Arrays.copyOf(pdf, 4));
    }

    /** The default handling: a thinking card, the summary once it is complete, the text after it, an error. */
    @Test
    void defaultCallbacksPushThinkingSummaryOnceTextAndError() {
        String gai = nextGaiSession();
        HostCalls.run("{\"chat\": {\"processId\": \"p-j7-chat\", \"sessionId\": \"5002\", \"chatType\": \"text\", \"payload\": \"谈谈毛利率\"}, \"ws\": \"ws-j7\"}",
                callback(gai, "think_chat", "{\"message\": \"用户想了解毛利率\"}"),
                callback(gai, "chat", "{\"message\": \"<summary>毛利率是\"}"),
                callback(gai, "chat", "{\"message\": \"毛利与收入之比。</summary>毛利率越高，\"}"),
                callback(gai, "chat", "{\"message\": \"产品竞争力越强。\"}"),
                callback(gai, "error", "{\"msg\": \"timeout\"}"));
        List<JSONObject> frames = frames("p-j7-chat");
        assertTrue(HostCalls.sent(frames, "\"think\":{\"data\":{\"text\":\"用户想了解毛利率\",\"title\":\"深度思考中\"}"), frames.toString());
        // Exactly one message starts with the summary's opening words, so no partial summary was
        // pushed before the tag closed.
        assertEquals(List.of("毛利率是毛利与收入之比。"), texts(frames, "毛利率是"));
        assertEquals(List.of("毛利率越高，"), texts(frames, "毛利率越高"));
        assertFalse(HostCalls.sent(frames, "</summary>"), frames.toString());
        JSONObject error = frames.get(frames.size() - 1).getJSONObject("data");
        assertEquals("error", error.getString("status"));
        // An error callback ends the turn with status error and a fixed busy text, not the
        // callback's msg.
        assertEquals("Agent服务繁忙，请稍后重试", error.getJSONObject("message").getJSONObject("data").getString("text"));
    }

    /** The id the model stand-in gives the next session (it numbers them per JVM). */
    private static String nextGaiSession() {
        // Adds one to the suffix of a throwaway session; a probe of gai-session-7 predicts
        // gai-session-8. A probe that does not match the pattern throws.
        String probe = GaiService.createSession();
        return "gai-session-" + (Integer.parseInt(probe.substring("gai-session-".length())) + 1);
    }

    private static List<JSONObject> frames(String processId) {
        List<JSONObject> frames = HostCalls.frames();
        // Filters in place, which needs HostCalls.frames() to return a modifiable list.
        frames.removeIf(f -> !processId.equals(f.getJSONObject("data").getString("processId")));
        return frames;
    }

    private static String callback(String gaiSession, String type, String data) {
        // data is inserted as raw JSON, so callers pass an object literal, such as {} for
        // callbacks without data.
        return "{\"callback\": {\"chatSessionId\": \"" + gaiSession + "\", \"actionList\": [{\"type\": \"" + type + "\", \"data\": " + data + "}]}}";
    }

    /** The message texts sent that start with the prefix. */
    private static List<String> texts(List<JSONObject> frames, String prefix) {
        // Skips frames without a message or message data, and null texts, before matching the
        // prefix; the matches keep the order they were sent in.
        return frames.stream().map(f -> f.getJSONObject("data").getJSONObject("message"))
                .filter(m -> m != null && m.getJSONObject("data") != null)
                .map(m -> m.getJSONObject("data").getString("text"))
                .filter(t -> t != null && t.startsWith(prefix)).collect(Collectors.toList());
    }
}
