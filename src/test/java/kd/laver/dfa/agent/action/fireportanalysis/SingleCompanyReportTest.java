/*
 * End-to-end tests of the single-company report. Each test replays a calls file from
 * fireportanalysis through ReportCalls, then checks the frames of that chat's websocket and the
 * values CallBackUtils returns for the process id. The last test calls the plug-ins directly with
 * a stock or report date that has no data.
 */
package kd.laver.dfa.agent.action.fireportanalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.laver.dfa.agent.HostCalls;
import kd.laver.dfa.agent.action.ReportCalls;
import kd.laver.dfa.agent.mservice.workflow.utils.CallBackUtils;

/**
 * The single-company report: the chat command starts the process, the process calls the
 * plug-ins and sends its callbacks (files in src/test/resources/fireportanalysis).
 */
class SingleCompanyReportTest {

    @BeforeEach
    void setUp() {
        HostCalls.use("fireportanalysis");
    }

    @Test
    void annualReportAnalysesEachChosenAbilityAndEndsWithThePdf() throws Exception {
        // The CallBackUtils lookups below are keyed by p-annual.
        List<JSONObject> frames = ReportCalls.run("fireportanalysis", "annual.jsonl");

        // The third argument is only the failure message, not text that is searched for.
        assertTrue(HostCalls.sent(frames, "华东智造2024年度分析报告"), "relief card");
        // the ability steps finish in any order
        assertEquals(Set.of("analysis_planning:success", "核心财务表现:success", "竞争分析:success", "盈利能力分析:success",
                "copy_checking:success"), new HashSet<>(ReportCalls.lastSteps(frames)));
        // prompt_output joins the ability sections, each headed by # and its name. Only the first
        // section's position is checked; the other two only need to appear somewhere.
        String abilities = (String) CallBackUtils.getLLMInvokeParam("p-annual").get("prompt_output");
        assertTrue(abilities.startsWith("# 核心财务表现\n2024年营业收入120亿元") && abilities.contains("# 竞争分析\n与南方电器相比")
                && abilities.contains("# 盈利能力分析\n2024年毛利率28.5%"), abilities);
        assertEquals("华东智造2024年度报告分析解读", CallBackUtils.getBriefReport("p-annual").getTitle());
        // An annual analysis covers the whole calendar year, 2024-01-01 to 2024-12-31.
        assertTrue(CallBackUtils.getAnalysisBasisNote("p-annual").contains("分析期间：2024-01-01至2024-12-31"));
        // the short report is streamed with the cover title, the summary once it is complete
        assertTrue(HostCalls.sent(frames, "# 华东智造2024年度报告分析解读"), frames.toString());
        // sent() searches each frame's JSON text, where a newline is escaped, so the expected text
        // holds a backslash and n rather than a line break.
        assertTrue(HostCalls.sent(frames, "# 总结\\n2024年经营稳健"), frames.toString());
        // 公司概况 would only appear in an unfinished summary, so it must appear in no frame.
        assertFalse(HostCalls.sent(frames, "公司概况"), "an unfinished summary was shown");
        assertEquals("success", ReportCalls.lastMessage(frames, "brief_report").getString("status"));
        // briefReportFileStart reads the first five bytes of the stored file, which must be the
        // PDF signature.
        assertEquals("%PDF-", ReportCalls.briefReportFileStart(frames));
    }

    @Test
    void halfYearAbilitiesUseTheHalfYearPrompts() {
        List<JSONObject> frames = ReportCalls.run("fireportanalysis", "half.jsonl");

        assertTrue(HostCalls.sent(frames, "华东智造2024年中期分析报告"), "relief card");
        String abilities = (String) CallBackUtils.getLLMInvokeParam("p-half").get("prompt_output");
        // The half-year prompts label the figures 上半年, which the annual prompts do not.
        assertTrue(abilities.contains("2024年上半年营业收入60亿元") && abilities.contains("2024年上半年毛利率28.5%"), abilities);
        // The first half-year covers 2024-01-01 to 2024-06-30.
        assertTrue(CallBackUtils.getAnalysisBasisNote("p-half").contains("分析期间：2024-01-01至2024-06-30"));
    }

    @Test
    void quarterlyReportTakesTheFinalSectionAndEndsWithThePdf() throws Exception {
        List<JSONObject> frames = ReportCalls.run("fireportanalysis", "quarter.jsonl");

        assertTrue(HostCalls.sent(frames, "华东智造2024年三季度分析报告"), "relief card");
        // Only quart_message8 is checked, not the whole quarterly step list.
        assertTrue(ReportCalls.lastSteps(frames).contains("quart_message8:success"), "quarterly steps");
        // The quarterly period runs from the start of the year: the third quarter covers
        // 2024-01-01 to 2024-09-30.
        assertTrue(CallBackUtils.getAnalysisBasisNote("p-quarter").contains("分析期间：2024-01-01至2024-09-30"));
        assertTrue(HostCalls.sent(frames, "# 华东智造2024年三季度报告分析解读"), "short report");
        assertTrue(HostCalls.sent(frames, "# 总结\\n三季度经营稳健。"), "final section");
        assertEquals("%PDF-", ReportCalls.briefReportFileStart(frames));
    }

    @Test
    void stockOrReportWithoutDataEndsInTheErrorMap() {
        // invokeAction is called directly, without the host runner. It covers an unknown stock
        // 999999 and stock 600001 at a date with no report. In both cases the error names only the
        // stock code.
        Map<String, String> unknownStock = new SingleAnalyFrameNewPlugin().invokeAction("analyFrame",
                Map.of("stockCode", "999999", "reportDate", "2024-12-31"));
        Map<String, String> unknownReport = new SingleAnalyFrameNewPlugin().invokeAction("analyFrame",
                Map.of("stockCode", "600001", "reportDate", "2023-12-31"));
        Map<String, String> unknownQuarter = new GetFinDataPlugin().invokeAction("getFinData",
                Map.of("stockCode", "999999", "reportDate", "2024-09-30"));

        assertEquals(Map.of("error", "Failed to fetch data for stock code: 999999"), unknownStock);
        assertEquals(Map.of("error", "Failed to fetch data for stock code: 600001"), unknownReport);
        assertEquals(Map.of("error", "Failed to fetch data for stock code: 999999"), unknownQuarter);
    }
}
