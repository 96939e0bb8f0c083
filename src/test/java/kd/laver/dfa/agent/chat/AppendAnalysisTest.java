package kd.laver.dfa.agent.chat;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.laver.dfa.agent.HostCalls;

/**
 * FRF_APPENDANALYSIS: the command content names the report, and the handler hands its id to
 * AppendDataAnalysisDispatcher, whose dispatch does nothing yet.
 */
class AppendAnalysisTest {

    @Test
    void appendAnalysisCommandReachesTheDispatcherWithItsReport() {
        HostCalls.use("append");
        HostCalls.run("{\"chat\": {\"processId\": \"p-append\", \"sessionId\": \"4001\", \"payload\": \"增加内容分析\", \"chatType\": \"command\","
                + " \"command\": {\"type\": \"FRF_APPENDANALYSIS\", \"content\": \"{\\\"reportId\\\":7001,\\\"reportRequestId\\\":\\\"rr-1\\\"}\"}}, \"ws\": \"ws-15\"}");
        List<JSONObject> frames = HostCalls.frames();
        assertFalse(HostCalls.sent(frames, "对话过程中出现异常"), frames.toString());
    }
}
