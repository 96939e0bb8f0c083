/*
 * End-to-end tests of the two-company comparison report. Each test replays a calls file from
 * fireportpk through ReportCalls, then checks the frames of that chat's websocket, the values
 * CallBackUtils or AppCacheUtil return for the process id, and the final PDF. The last test calls
 * the annual, half-year and quarterly plug-ins directly with a stock that has no data, in either
 * position.
 */
package kd.laver.dfa.agent.action.fireportpk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.laver.dfa.agent.HostCalls;
import kd.laver.dfa.agent.action.ReportCalls;
import kd.laver.dfa.agent.mservice.workflow.utils.CallBackUtils;
import kd.laver.dfa.common.cache.AppCacheUtil;

/**
 * The two-company comparison report: the chat command starts the process, the process calls the
 * plug-ins and sends its callbacks (files in src/test/resources/fireportpk).
 */
class CompanyComparisonReportTest {

    @BeforeEach
    void setUp() {
        HostCalls.use("fireportpk");
    }

    @Test
    void annualComparisonAnalysesEachChosenAbilityAndEndsWithThePdf() throws Exception {
        List<JSONObject> frames = ReportCalls.run("fireportpk", "annual.jsonl");

        assertTrue(HostCalls.sent(frames, "华东智造 PK 南方电器2024年度对比报告"), "relief card");
        // Only two abilities are chosen here, so there is no 盈利能力分析 step, unlike the
        // single-company annual report.
        assertEquals(Set.of("analysis_planning:success", "核心财务表现:success", "竞争分析:success", "copy_checking:success"),
                new HashSet<>(ReportCalls.lastSteps(frames)));
        Map<String, Object> summaryCall = CallBackUtils.getLLMInvokeParam("p-pk-annual");
        String abilities = (String) summaryCall.get("prompt_output");
        // The leading newline requires the 竞争分析 section to start on its own line after the first
        // section.
        assertTrue(abilities.startsWith("# 核心财务表现\n") && abilities.contains("\n# 竞争分析\n"), abilities);
        // stockNameF holds 华东智造, the company named first in the title.
        assertEquals("华东智造", summaryCall.get("stockNameF"));
        assertEquals("华东智造 VS 南方电器2024年度对比分析", CallBackUtils.getBriefReport("p-pk-annual").getTitle());
        String note = CallBackUtils.getAnalysisBasisNote("p-pk-annual");
        // The note describes each company separately, with its own currency and analysis period.
        assertTrue(note.contains("华东智造：记账本位币为人民币，分析期间为2024年度") && note.contains("南方电器：记账本位币为人民币，分析期间为2024年度"), note);
        assertTrue(HostCalls.sent(frames, "# 结论\\n华东智造综合竞争力更强。"), "summary");
        assertEquals("success", ReportCalls.lastMessage(frames, "brief_report").getString("status"));
        assertEquals("%PDF-", ReportCalls.briefReportFileStart(frames));
    }

    @Test
    void shortReportRetriedUpToItsClosingSummaryTagStillEndsWithThePdf() {
        // Stores a dfa_sysconfig row setting max_retries_for_insufficient_content to 1 before the
        // run. The next test's setUp reseeds the store through HostCalls.use, so the row does not
        // carry over.
        DataStore.save(new DynamicObject("dfa_sysconfig", new HashMap<>(Map.of("number", "max_retries_for_insufficient_content", "value", "1"))));
        List<JSONObject> frames = ReportCalls.run("fireportpk", "retry.jsonl");

        assertEquals("success", ReportCalls.lastMessage(frames, "brief_report").getString("status"));
    }

    @Test
    void halfYearComparisonUsesTheHalfYearPromptAndLabels() {
        List<JSONObject> frames = ReportCalls.run("fireportpk", "half.jsonl");

        assertTrue(HostCalls.sent(frames, "华东智造 PK 南方电器2024年中期对比报告"), "relief card");
        // Ability sections are cached under DFA_ABILITY_INFO_ followed by the process id. Two
        // chosen abilities give two entries, and each must mention 上半年.
        List<?> sections = AppCacheUtil.get("DFA_ABILITY_INFO_p-pk-half", ArrayList.class);
        assertEquals(2, sections.size());
        assertTrue(sections.stream().allMatch(s -> s.toString().contains("上半年")), sections.toString());
        assertTrue(CallBackUtils.getAnalysisBasisNote("p-pk-half").contains("分析期间为2024年上半年"));
    }

    @Test
    void quarterlyComparisonLoadsBothCompaniesAndLabelsTheQuarter() {
        List<JSONObject> frames = ReportCalls.run("fireportpk", "quarter.jsonl");

        assertTrue(HostCalls.sent(frames, "华东智造 PK 南方电器2024年三季度对比报告"), "relief card");
        assertEquals("华东智造 VS 南方电器2024年三季度对比分析", CallBackUtils.getBriefReport("p-pk-quarter").getTitle());
        String note = CallBackUtils.getAnalysisBasisNote("p-pk-quarter");
        // The quarter is labelled 第三季度 for both companies, not given as a date range.
        assertTrue(note.contains("华东智造：记账本位币为人民币，分析期间为2024年第三季度") && note.contains("南方电器：记账本位币为人民币，分析期间为2024年第三季度"), note);
    }

    @Test
    void companyWithAnotherFiscalYearIsComparedOnItsMostOverlappingAnnualReport() {
        // The frames are not used; only the stored note is checked.
        ReportCalls.run("fireportpk", "fiscal.jsonl");

        String note = CallBackUtils.getAnalysisBasisNote("p-pk-fiscal");
        // This company's year runs from 2024-04-01 to 2025-03-31, so it is labelled 2025财年 with
        // its dates. Its currency is the Hong Kong dollar, so the note also flags that the
        // currencies differ.
        assertTrue(note.contains("港岛科技：记账本位币为港元，分析期间为2025财年(2024-04-01至2025-03-31)"), note);
        assertTrue(note.contains("记账本位币不同"), note);
    }

    @Test
    void stockWithoutDataEndsInTheErrorMap() {
        // Each call puts the unknown stock 999999 in one position or the other.
        Map<String, String> annual = new AnalyFramePlugin().invokeAction("analyFrame",
                Map.of("stockCode1", "600001", "stockCode2", "999999", "reportDate", "2024-12-31"));
        Map<String, String> half = new AnalyFrameHalfPlugin().invokeAction("analyFrame",
                Map.of("stockCode1", "999999", "stockCode2", "000002", "reportDate", "2024-06-30"));
        Map<String, String> quarter = new GetPKFinDataPlugin().invokeAction("getPKFinData",
                Map.of("stockCode1", "600001", "stockCode2", "999999", "reportDate", "2024-09-30"));

        // Only the key set is checked, so any error message passes as long as error is the only
        // key.
        assertEquals(Set.of("error"), annual.keySet());
        assertEquals(Set.of("error"), half.keySet());
        assertEquals(Set.of("error"), quarter.keySet());
    }
}
