/*
 * Feeds a text chat, the model's callback chunks and a stop or background message through one
 * HostCalls.run, then checks what reached the socket and what was stored as the assistant message.
 * Callbacks are matched to the turn by the model session id, which nextGaiSession predicts before
 * the chat starts. It must therefore run right before run, with no other session created in
 * between. The stored row is read from dfa_chat_message by processId and role assistant.
 */
package kd.laver.dfa.agent.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.gai.GaiService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.laver.dfa.agent.HostCalls;

class ChatStopTest {

    @BeforeEach
    void setUp() {
        HostCalls.use("chat-stop");
    }

    @Test
    void stopKeepsTheAnswerSoFarAndSendsNothingMore() {
        String gai = nextGaiSession();
        // The order matters: the stop comes between two chunks, so the second chunk and
        // waitingDone arrive after it. That text must be neither sent nor stored, and the stored
        // status must be stop. The stop carries sessionId as a number, while the chat sends it as
        // a string.
        HostCalls.run(chat("p-j2-stop", "2001"),
                chunk(gai, "你好！我是财务分析助手，可以帮你解读财报。"),
                "{\"stop\": {\"sessionId\": 2001, \"processId\": \"p-j2-stop\"}}",
                chunk(gai, "停止之后的文字"),
                "{\"callback\": {\"chatSessionId\": \"" + gai + "\", \"actionList\": [{\"type\": \"waitingDone\", \"data\": {}}]}}");
        List<JSONObject> frames = HostCalls.frames();
        assertTrue(HostCalls.sent(frames, "可以帮你解读财报"), frames.toString());
        assertFalse(HostCalls.sent(frames, "停止之后"), frames.toString());
        DynamicObject answer = answer("p-j2-stop");
        assertEquals("stop", answer.getString("status"));
        assertTrue(answer.getString("content").contains("可以帮你解读财报"), answer.getString("content"));
        assertFalse(answer.getString("content").contains("停止之后"), answer.getString("content"));
    }

    @Test
    void backgroundOnlyDropsTheSocketAndTheTurnGoesOn() {
        String gai = nextGaiSession();
        // Background arrives between the chunks: the later text is no longer sent on the socket
        // but is still stored, and the turn ends in success after waitingDone.
        HostCalls.run(chat("p-j2-bg", "2002"),
                chunk(gai, "你好！我是财务分析助手，可以帮你解读财报。"),
                "{\"background\": {\"processId\": \"p-j2-bg\"}}",
                chunk(gai, "后台继续的文字"),
                "{\"callback\": {\"chatSessionId\": \"" + gai + "\", \"actionList\": [{\"type\": \"waitingDone\", \"data\": {}}]}}");
        assertFalse(HostCalls.sent(HostCalls.frames(), "后台继续"));
        DynamicObject answer = answer("p-j2-bg");
        assertEquals("success", answer.getString("status"));
        assertTrue(answer.getString("content").contains("后台继续的文字"), answer.getString("content"));
    }

    /** The id the model stand-in gives the next session (it numbers them per JVM). */
    private static String nextGaiSession() {
        // Creates a throwaway session and adds one to its numeric suffix; a probe of gai-session-4
        // gives gai-session-5, the id the next chat turn is expected to get. A probe without that
        // prefix or with a non-numeric suffix throws.
        String probe = GaiService.createSession();
        return "gai-session-" + (Integer.parseInt(probe.substring("gai-session-".length())) + 1);
    }

    private static String chat(String processId, String sessionId) {
        return "{\"chat\": {\"processId\": \"" + processId + "\", \"sessionId\": \"" + sessionId + "\", \"chatType\": \"text\", \"payload\": \"你好\"}, \"ws\": \"ws-j2\"}";
    }

    private static String chunk(String gaiSession, String text) {
        // The text goes into the JSON unescaped, so it must not contain quotes or backslashes.
        return "{\"callback\": {\"chatSessionId\": \"" + gaiSession + "\", \"actionList\": [{\"type\": \"chat\", \"data\": {\"message\": \"" + text + "\"}}]}}";
    }

    /**
     * queryOne returns one row, so the test relies on there being one assistant message per
     * processId.
     */
    private static DynamicObject answer(String processId) {
        return QueryServiceHelper.queryOne("dfa_chat_message", "status,content",
                new QFilter[]{new QFilter("processid", "=", processId), new QFilter("role", "=", "assistant")});
    }
}
