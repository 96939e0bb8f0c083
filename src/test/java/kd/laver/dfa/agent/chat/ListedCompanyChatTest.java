/*
 * Runs a three-statement command and then a free-text ability question in the same session 4001,
 * each time waiting for the success frame of that processId. In the first turn, the frame carrying
 * the answer text must list nine step types in a fixed order. The second turn must be answered
 * with the listed company's analysis and not the generic ability answer. use is called again
 * before the second run.
 */
package kd.laver.dfa.agent.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.laver.dfa.agent.HostCalls;

class ListedCompanyChatTest {

    @BeforeEach
    void setUp() {
        HostCalls.use("chat-listed");
    }

    @Test
    void threeStatementCommandShowsNineStepsAndMakesAbilityQuestionsListed() {
        HostCalls.run("{\"chat\": {\"processId\": \"p-j4-three\", \"sessionId\": \"4001\", \"chatType\": \"command\", \"payload\": \"甲公司三表分析\","
                + " \"command\": {\"type\": \"one_company_three_statement\", \"content\": \"{\\\"stockCode\\\":\\\"600001\\\",\\\"companyName\\\":\\\"甲公司\\\"}\"}}, \"ws\": \"ws-j4\"}");
        List<JSONObject> frames = HostCalls.await(ended("p-j4-three"));
        // The answer frame is the first one containing the answer text, and orElseThrow fails the
        // test if no such frame was sent.
        JSONObject answer = frames.stream().filter(f -> HostCalls.sent(List.of(f), "现金流充裕")).findFirst().orElseThrow();
        // The step types come from data.process.details of that frame, in order, and the list is
        // compared exactly.
        List<String> steps = answer.getJSONObject("data").getJSONObject("process").getJSONArray("details").stream()
                .map(d -> ((JSONObject) d).getString("type")).collect(Collectors.toList());
        assertEquals(List.of("analysis_planning", "data_analysis", "Industry_expert", "balance_sheet_analysis", "income_statement_analysis",
                "cash_flow_statement_analysis", "three_table_link", "risk_warning", "copy_checking"), steps);

        HostCalls.use("chat-listed");
        HostCalls.run("{\"chat\": {\"processId\": \"p-j4-ability\", \"sessionId\": \"4001\", \"chatType\": \"text\", \"payload\": \"分析一下它的盈利能力\"}, \"ws\": \"ws-j4\"}");
        frames = HostCalls.await(ended("p-j4-ability"));
        assertTrue(HostCalls.sent(frames, "毛利率提升至四成以上"), frames.toString());
        // The generic ability answer must not appear, which shows the question is handled as a
        // listed-company question after the three-statement command.
        assertFalse(HostCalls.sent(frames, "通用能力分析"), frames.toString());
    }

    /** The turn of the process has sent its closing frame. */
    private static Predicate<List<JSONObject>> ended(String processId) {
        // Matches on processId as well as status, because the shared frame list still holds the
        // success frame of the first turn.
        return f -> f.stream().anyMatch(x -> processId.equals(x.getJSONObject("data").getString("processId"))
                && "success".equals(x.getJSONObject("data").getString("status")));
    }
}
