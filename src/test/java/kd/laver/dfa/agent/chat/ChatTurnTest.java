package kd.laver.dfa.agent.chat;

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
}
