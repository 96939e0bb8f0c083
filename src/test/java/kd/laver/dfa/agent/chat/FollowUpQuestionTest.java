/*
 * Runs a report command and then a follow-up command in the same session. The follow-up's answer
 * is checked by parsing the metric values embedded between indexinfo tags in the streamed text.
 * chat() sends the follow-up with empty content, so the report it uses has to come from the
 * session. Frames are narrowed to one processId with of(), both inside the await condition and
 * afterwards. The failure test also swaps the JVM's default uncaught exception handler to catch
 * what the compare handler throws on its own thread, and restores it in finally.
 */
package kd.laver.dfa.agent.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.laver.dfa.agent.HostCalls;

/**
 * Follow-up questions on the report a session produced earlier (FI_ANALYSIS_CHAT, FI_COMPARE_CHAT).
 * The model picks the metrics, then echoes the analysis prompt, so the answer shows the values it got.
 */
class FollowUpQuestionTest {

    private static final String ONE_REPORT = "{\"stockCode\":\"600519\",\"reportDate\":\"2024-12-31\"}";
    private static final String OTHER_REPORT = "{\"stockCode\":\"000858\",\"reportDate\":\"2024-12-31\"}";
    private static final String PK_REPORT = "{\"stockCode1\":\"600519\",\"stockCode2\":\"000858\",\"reportDate\":\"2024-12-31\"}";

    @Test
    void analysisQuestionIsAnsweredFromTheSessionsLatestReport() {
        HostCalls.use("followup");
        // Session 2001 gets two reports, the 000858 one first, so the follow-up must use the later
        // 600519 report.
        HostCalls.run(chat("p-rpt-old", "2001", "one_company_fin_rpt", OTHER_REPORT, "五粮液2024年报分析"));
        HostCalls.run(chat("p-rpt", "2001", "one_company_fin_rpt", ONE_REPORT, "贵州茅台2024年报分析"));
        HostCalls.run(chat("p-ask", "2001", "FI_ANALYSIS_CHAT", "", "2024年营业收入和毛利率是多少？"));
        // of() is applied inside the await predicate so that success frames of other processes
        // cannot end the wait early, and again on the result.
        List<JSONObject> frames = of(HostCalls.await(f -> ended(of(f, "p-ask"))), "p-ask");
        assertTrue(endsInSuccess(frames), frames.toString());
        // The first frame of this process carries an estimate card, whose title is checked here.
        assertEquals("当前问题的解答", frames.get(0).getJSONObject("data").getJSONObject("estimate").getString("title"), frames.toString());
        // For a single-company question the values are keyed by report date; for a compare
        // question they are keyed by company name and then by date.
        JSONObject values = values(frames).getJSONObject("2024-12-31");
        assertEquals("1708.99亿元", values.getString("营业收入"));
        assertEquals("91.93%", values.getString("毛利率"));
    }

    @Test
    void compareQuestionIsAnsweredWithBothCompaniesValues() {
        HostCalls.use("followup-compare");
        HostCalls.run(chat("p-pk", "3001", "two_company_fin_rpt_pk", PK_REPORT, "茅台与五粮液2024年报对比"));
        HostCalls.run(chat("p-cmp", "3001", "FI_COMPARE_CHAT", "", "两家公司2024年营业收入和毛利率对比如何？"));
        List<JSONObject> frames = of(HostCalls.await(f -> ended(of(f, "p-cmp"))), "p-cmp");
        assertTrue(endsInSuccess(frames), frames.toString());
        assertTrue(HostCalls.sent(frames, "当前问题的解答"), frames.toString());
        JSONObject values = values(frames);
        assertEquals("1708.99亿元", values.getJSONObject("贵州茅台").getJSONObject("2024-12-31").getString("营业收入"));
        assertEquals("891.75亿元", values.getJSONObject("五粮液").getJSONObject("2024-12-31").getString("营业收入"));
        assertEquals("77.05%", values.getJSONObject("五粮液").getJSONObject("2024-12-31").getString("毛利率"));
    }

    @Test
    void compareQuestionWhoseMetricsTheModelLeavesOutIsStillAnswered() {
        // The second argument names another file for the setup, in which the model leaves the
        // metrics out; the turn must still end in success.
        HostCalls.use("followup-compare", "no-metrics.json");
        HostCalls.run(chat("p-pk", "3001", "two_company_fin_rpt_pk", PK_REPORT, "茅台与五粮液2024年报对比"));
        HostCalls.run(chat("p-cmp-empty", "3001", "FI_COMPARE_CHAT", "", "两家公司2024年经营情况对比如何？"));
        List<JSONObject> frames = of(HostCalls.await(f -> ended(of(f, "p-cmp-empty"))), "p-cmp-empty");
        assertTrue(endsInSuccess(frames), frames.toString());
    }

    @Test
    void followUpWithoutReportRecordFails() {
        HostCalls.use("followup");
        HostCalls.run(chat("p-ask-none", "2002", "FI_ANALYSIS_CHAT", "", "毛利率是多少？"));
        // The analysis handler tells the user that the record query failed. Neither an answer card
        // nor the generic agent error may appear.
        List<JSONObject> analysis = HostCalls.await(f -> HostCalls.sent(f, "查询历史纪录异常"));
        assertTrue(HostCalls.sent(analysis, "查询历史纪录异常"), analysis.toString());
        assertFalse(HostCalls.sent(analysis, "当前问题的解答") || HostCalls.sent(analysis, "智能体异常"), analysis.toString());

        // The compare handler rethrows on its pool thread after telling the user.
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        // The compare handler throws on a pool thread, so a default handler that stores the
        // throwable is installed for this block only.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.set(e));
        try {
            HostCalls.use("followup");
            HostCalls.run(chat("p-cmp-none", "3002", "FI_COMPARE_CHAT", "", "毛利率对比？"));
            // This wait ignores the frames and ends only once the throwable has been stored.
            List<JSONObject> compare = HostCalls.await(f -> thrown.get() != null);
            assertTrue(HostCalls.sent(compare, "查询历史纪录异常"), compare.toString());
            assertInstanceOf(KDBizException.class, thrown.get());
            assertEquals("智能体异常，请联系系统管理员处理", thrown.get().getMessage());
        } finally {
            // Restores the previous handler even when an assertion fails, so later tests keep
            // normal uncaught-exception handling.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    private static String chat(String processId, String sessionId, String type, String content, String payload) {
        // new JSONObject(true) keeps insertion order, so the JSON text lists the keys in the order
        // they are put.
        JSONObject command = new JSONObject(true);
        command.put("type", type);
        command.put("content", content);
        JSONObject request = new JSONObject(true);
        request.put("processId", processId);
        request.put("sessionId", sessionId);
        request.put("payload", payload);
        request.put("chatType", "command");
        request.put("command", command);
        JSONObject call = new JSONObject(true);
        call.put("chat", request);
        // The ws is built from the session id, so both turns of a session share one ws.
        call.put("ws", "ws-" + sessionId);
        return call.toJSONString();
    }

    private static List<JSONObject> of(List<JSONObject> frames, String processId) {
        return frames.stream().filter(f -> processId.equals(f.getJSONObject("data").getString("processId"))).collect(Collectors.toList());
    }

    /**
     * Reads the status from the last frame only, so an error after a success makes this false; an
     * empty list is false too.
     */
    private static boolean endsInSuccess(List<JSONObject> frames) {
        return !frames.isEmpty() && "success".equals(frames.get(frames.size() - 1).getJSONObject("data").getString("status"));
    }

    /**
     * Either a success or an error status counts as ended, so a failing turn does not hang the
     * wait.
     */
    private static boolean ended(List<JSONObject> frames) {
        return HostCalls.sent(frames, "\"status\":\"success\"") || HostCalls.sent(frames, "\"status\":\"error\"");
    }

    /** The metric values the analysis prompt gave the model, read from the echoed answer. */
    private static JSONObject values(List<JSONObject> frames) {
        // Joins the texts of all messages that have a data object, in the order sent.
        String answer = frames.stream().map(f -> f.getJSONObject("data").getJSONObject("message"))
                .filter(m -> m != null && m.getJSONObject("data") != null)
                .map(m -> m.getJSONObject("data").getString("text")).collect(Collectors.joining());
        // Parses the JSON between the first indexinfo tags; substringBetween returns null when
        // either tag is missing.
        return JSON.parseObject(StringUtils.substringBetween(answer, "<indexinfo>", "</indexinfo>"));
    }
}
