/*
 * Checks that a one_company_fin_rpt command matching a request answered before is served from the
 * stored answer. The frames must show the stored title, one step detail, the report text and the
 * file link. They must lack another step detail and the annual process's answer word. The
 * dfa_io_user_record row of the new processId must then point at the dfa_io_context row.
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.laver.dfa.agent.HostCalls;

class ChatReplayTest {

    @BeforeEach
    void setUp() {
        HostCalls.use("chat-replay");
    }

    @Test
    void requestAnsweredBeforeIsReplayedWithoutTheProcess() {
        HostCalls.run("{\"chat\": {\"processId\": \"p-j8\", \"sessionId\": \"6001\", \"chatType\": \"command\", \"payload\": \"甲公司年报分析\","
                + " \"command\": {\"type\": \"one_company_fin_rpt\", \"content\": \"{\\\"stockCode\\\":\\\"600001\\\",\\\"reportDate\\\":\\\"2024-12-31\\\"}\"}}, \"ws\": \"ws-j8\"}");
        List<JSONObject> frames = HostCalls.await(f -> f.stream().anyMatch(x -> "success".equals(x.getJSONObject("data").getString("status"))));
        assertTrue(HostCalls.sent(frames, "甲公司2024年度分析报告"), frames.toString());
        assertTrue(HostCalls.sent(frames, "读取年报"), frames.toString());
        // One recorded step detail is expected while this one is not, so only the stored steps are
        // pushed.
        assertFalse(HostCalls.sent(frames, "校对全文"), frames.toString());
        assertTrue(HostCalls.sent(frames, "净利润增长12%。"), frames.toString());
        assertTrue(HostCalls.sent(frames, "file:///reports/a.pdf"), frames.toString());
        // 年度流程 is the word the annual process answers with in ChatTurnTest, so its absence shows
        // that the process did not run.
        assertFalse(HostCalls.sent(frames, "年度流程"), frames.toString());
        DynamicObject record = QueryServiceHelper.queryOne("dfa_io_user_record", "iocontextid", new QFilter[]{new QFilter("processid", "=", "p-j8")});
        // queryOne with a null filter returns a single dfa_io_context row, so the comparison holds
        // only when that row is the context linked to this turn.
        DynamicObject recorded = QueryServiceHelper.queryOne("dfa_io_context", "id", null);
        assertEquals(recorded.getLong("id"), record.getLong("iocontextid"));
    }
}
