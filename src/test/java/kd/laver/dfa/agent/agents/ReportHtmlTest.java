/*
 * Drives the FRF_GENREPORTHTML command end to end and checks the HTML page it writes, then checks
 * the chapter-splitting and chapter-repair helpers directly. Each job test builds a command JSON
 * for a report id and runs it through HostCalls. It waits until a frame containing "process":100
 * has been sent, then pulls the report_html_card payloads out of the frames. The url of the last
 * card is a file URI, and the file is read back as the page, so the assertions run on the finished
 * page text. The Rules tests call TemplateUtils.splitChapters and
 * HtmlParsingUtils.parseChapterHtml directly, with HostCalls used only to pick the repair setup
 * for the CallLLm instance.
 */
package kd.laver.dfa.agent.agents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.laver.dfa.agent.HostCalls;
import kd.laver.dfa.agent.agents.reportgenhtml.llm.CallLLm;
import kd.laver.dfa.agent.agents.reportgenhtml.utils.HtmlParsingUtils;
import kd.laver.dfa.agent.agents.reportgenhtml.utils.TemplateUtils;

/**
 * J13: the interactive HTML page of a report. The three chapters are written by the model in
 * parallel, so the checks hold whichever answer lands in which chapter.
 */
class ReportHtmlTest {

    /**
     * The request is raw JSON text, and the command content is itself a JSON string, which is why
     * the quotes around reportId are escaped twice. The ws value is built from processId, so every
     * test's frames carry their own ws.
     */
    private static String command(long reportId, String processId) {
        return "{\"chat\": {\"processId\": \"" + processId + "\", \"sessionId\": \"6001\", \"payload\": \"生成互动网页\", "
                + "\"chatType\": \"command\", \"command\": {\"type\": \"FRF_GENREPORTHTML\", \"content\": \"{\\\"reportId\\\": " + reportId + "}\"}}, "
                + "\"ws\": \"ws-" + processId + "\"}";
    }

    /**
     * The await condition is true once any sent frame contains the text "process":100, which is
     * also the progress the first job test expects on the last card.
     */
    private static final Predicate<List<JSONObject>> DONE = frames -> HostCalls.sent(frames, "\"process\":100");

    /**
     * Keeps only the frames whose data.message has type report_html_card and returns each
     * message's data object, in the order sent. The null check drops frames without a message, but
     * a frame without a data object would throw, so every frame is assumed to have one.
     */
    private static List<JSONObject> cards(List<JSONObject> frames) {
        return frames.stream().map(f -> f.getJSONObject("data").getJSONObject("message"))
                .filter(m -> m != null && "report_html_card".equals(m.getString("type")))
                .map(m -> m.getJSONObject("data")).collect(Collectors.toList());
    }

    /**
     * Reads the page named by the last card, which is the one with progress 100 in the first job
     * test. An empty card list throws IndexOutOfBoundsException.
     */
    private static String page(List<JSONObject> cards) throws IOException {
        return Files.readString(Path.of(URI.create(cards.get(cards.size() - 1).getString("url"))), StandardCharsets.UTF_8);
    }

    /**
     * Counts literal occurrences of part, with Pattern.quote keeping regex characters in part from
     * being interpreted. The limit -1 keeps trailing empty pieces, so a part at the very end still
     * counts: count("a-b-", "-") splits into [a, b, ""] and returns 2.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Nested
    class Jobs {

        @Test
        void pageHoldsEveryChapterAndTheKeyIndicatorsAndTheCardClimbsToItsUrl() throws IOException {
            HostCalls.use("reporthtml");
            HostCalls.run(command(9401, "p-j13"));
            List<JSONObject> cards = cards(HostCalls.await(DONE));

            // Takes the progress of each card in the order sent.
            List<Integer> progress = cards.stream().map(c -> c.getInteger("process")).collect(Collectors.toList());
            // The exact list fixes both the number of cards (six) and their order, so an extra,
            // missing or reordered progress card fails the test.
            assertEquals(List.of(0, 10, 36, 62, 88, 100), progress);
            assertEquals("二季度经营分析", cards.get(0).getString("title"));
            String page = page(cards);
            assertTrue(page.contains("<title>二季度经营分析</title>"));
            for (String title : List.of("经营成果分析", "盈利能力分析", "资产状况分析")) {
                // Each chapter title must appear exactly once in the indented heading form that
                // closes with </h2>. A chapter rendered twice or left out fails, and no title is
                // tied to a position, because the chapters are written in parallel.
                assertEquals(1, count(page, "    " + title + "\n  </h2>"), title);
            }
            for (String answer : List.of("答复甲：", "答复乙：", "答复丙：")) {
                // Each answer prefix must occur exactly once, in whatever chapter it landed.
                assertEquals(1, count(page, answer), answer);
            }
            // Requires the key indicator markup in the page: the wallet icon, the indicator name
            // paragraph and the value 1234.57万元 right after an icon's closing tag.
            assertTrue(page.contains("fa-wallet") && page.contains(">净资产收益率</p>") && page.contains("</i>1234.57万元</p>"), page);
        }

        @Test
        void answersThatAreNeitherJsonNorHtmlLeaveNoIndicatorsAndShowEachChaptersText() throws IOException {
            HostCalls.use("reporthtml-fallback");
            HostCalls.run(command(9401, "p-j13-fallback"));
            String page = page(cards(HostCalls.await(DONE)));

            // grid-cols-2 is taken as the marker of the key indicator cards, and none may appear
            // when the answers are neither JSON nor HTML.
            assertFalse(page.contains("grid-cols-2"), "no key indicator cards");
            // The chapter's raw answer text appears as-is inside a div styled with pre-wrap.
            assertTrue(page.contains("pre-wrap;\">净资产收益率6.5%，高于行业均值5.2%。</div>"), page);
            // The '<' in the answer must come out escaped as &lt;, so raw answer text is
            // HTML-escaped before it goes into the page.
            assertTrue(page.contains("资产负债率&lt;50%。</div>"), page);
            // Exactly three chart-line icons, matching the three chapters of the fallback layout.
            assertEquals(3, count(page, "fa-chart-line"));
        }

        @Test
        void failurePushesTheHtmlError() {
            HostCalls.use("reporthtml");
            HostCalls.run(command(9402, "p-j13-fail"));
            // Report 9402 is run to fail, so the wait ends on the first frame containing
            // "status":"error" rather than on progress 100.
            List<JSONObject> frames = HostCalls.await(f -> HostCalls.sent(f, "\"status\":\"error\""));

            assertTrue(HostCalls.sent(frames, "Html生成异常，请联系管理员排查。"), frames.toString());
        }
    }

    @Nested
    class Rules {

        @Test
        void chaptersStartAtTheHighestRepeatedHeadingWithoutTheirNumbering() {
            // Only one heading uses #, so ## is the highest repeated level and splits the
            // chapters. Numbering prefixes (第1章, 2.1, （三）) and bold markers are stripped from the
            // titles. Text before the first ## heading goes into the first chapter, and a ##
            // inside a fenced code block does not start a chapter.
            List<TemplateUtils.ChapterInfo> chapters = TemplateUtils.splitChapters("# 报告\n导语\n## 第1章 收入\nA\n## 2.1 **利润**\n```\n## 代码\n```\n## （三）资产\nC", "默认");
            assertEquals(List.of("收入", "利润", "资产"), chapters.stream().map(TemplateUtils.ChapterInfo::getCleanTitle).collect(Collectors.toList()));
            assertEquals("# 报告\n导语\nA", chapters.get(0).getContent());
            assertEquals("```\n## 代码\n```", chapters.get(1).getContent());

            // A generated report: its top paragraphs are the chapters.
            chapters = TemplateUtils.splitChapters("\n# 经营\n综述\n## 收入\nA\n\n# 资产\n## 现金\nB", "默认");
            assertEquals(List.of("经营", "资产"), chapters.stream().map(TemplateUtils.ChapterInfo::getCleanTitle).collect(Collectors.toList()));
            assertEquals("## 现金\nB", chapters.get(1).getContent());

            // Text with no heading yields a single chapter titled with the second argument and
            // holding the whole text.
            chapters = TemplateUtils.splitChapters("没有标题的正文", "默认");
            assertEquals("默认", chapters.get(0).getCleanTitle());
            assertEquals("没有标题的正文", chapters.get(0).getContent());
        }

        @Test
        void chartWithoutItsScriptIsRepairedOnceByTheModel() {
            HostCalls.use("reporthtml-repair");
            // All three parseChapterHtml calls below share this CallLLm, so its answers are used
            // in turn.
            CallLLm llm = new CallLLm("gai-repair");
            String broken = "<div class=\"card p-5 mb-6\">\n  <p>缺少脚本的图表：结论在前。</p>\n"
                    + "  <div class=\"chart-container\">\n    <canvas id=\"chapter_1_chart\"></canvas>\n  </div>\n</div>";

            // The card has a chart canvas but no script. The first call returns the repaired card,
            // which starts with the original card div and calls getElementById for
            // chapter_1_chart.
            String repaired = HtmlParsingUtils.parseChapterHtml(broken, 1, "内容", llm);
            assertTrue(repaired.startsWith("<div class=\"card p-5 mb-6\">") && repaired.contains("修复后的图表")
                    && repaired.contains("getElementById('chapter_1_chart')"), repaired);
            // The same broken input now gets a repair that still has no script, and the result is
            // an empty string rather than a second repair attempt.
            assertEquals("", HtmlParsingUtils.parseChapterHtml(broken, 1, "内容", llm), "a repair that still lacks the script");
            // Plain text without any tag, even over fifty characters, also yields an empty string.
            assertEquals("", HtmlParsingUtils.parseChapterHtml("只有文字，没有任何标签的一段回答，长度超过五十个字符的要求。。。。。。。。。。。。。。。", 1, "内容", llm));
        }
    }
}
