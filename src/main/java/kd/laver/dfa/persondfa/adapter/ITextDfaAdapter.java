/*
 * Turns markdown report text into an A4 PDF with the iText (com.lowagie) API, uploads it through
 * FileService and returns the URL. genFileUrl checks the type, and renderPdf adds the optional
 * footer event and then a cover page or title heading. addMarkdown walks the text line by line and
 * hands each line to the heading, paragraph, rule or table writers. inline and plain strip links,
 * code marks and bold markers. fileName makes each upload name unique. All members are static and
 * each call builds its own document and fonts.
 */
package kd.laver.dfa.persondfa.adapter;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.draw.LineSeparator;

import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.common.files.enums.FileType;
import kd.laver.dfa.common.files.model.FileCoverText;

/**
 * Renders report text (markdown) into a document file and stores it in the file service.
 */
public final class ITextDfaAdapter {

    private static final Log log = LogFactory.getLog(ITextDfaAdapter.class);

    /**
     * Group 1 is the marks, group 2 the text; "## Cash flow" gives level 2.
     */
    private static final Pattern HEADING = Pattern.compile("^(#{1,6})\\s+(.*)$");
    private static final Pattern BULLET = Pattern.compile("^[-*+]\\s+(.*)$");
    /**
     * Accepts "1.", "1)" and "1、" markers; the space after the marker is optional.
     */
    private static final Pattern NUMBERED = Pattern.compile("^(\\d+[.)、])\\s*(.*)$");
    /**
     * Finds a heading glued after other text on the same line; "Summary ## Risks" becomes
     * "Summary" and "## Risks" on separate lines.
     */
    private static final Pattern GLUED_HEADING = Pattern.compile("(?m)(\\S)[ \\t]+(#{1,6} )");
    private static final Pattern RULE = Pattern.compile("^(-{3,}|\\*{3,}|_{3,})$");
    /**
     * Tests one cell of a separator row after its spaces are removed: "---", ":--" and "--:"
     * match.
     */
    private static final Pattern TABLE_SEPARATOR = Pattern.compile("^:?-{2,}:?$");
    /**
     * Open or close wrapper tags in any case; only the tags go, their content stays.
     */
    private static final Pattern OUTPUT_TAG = Pattern.compile("</?(summary|final|think|result|message|msg)>", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the bracket text, so "![chart](x.png)" becomes "chart".
     */
    private static final Pattern IMAGE_OR_LINK = Pattern.compile("!?\\[([^\\]]*)]\\([^)]*\\)");
    /**
     * Lazy, so "**a** and **b**" gives two spans; group 1 is the ** form, group 2 the __ form.
     */
    private static final Pattern BOLD = Pattern.compile("\\*\\*(.+?)\\*\\*|__(.+?)__");
    private static final Color GRAY = new Color(96, 96, 96);
    private static final Color HEADER_BACKGROUND = new Color(230, 234, 240);
    private static final float BODY_SIZE = 11f;

    private ITextDfaAdapter() {
    }

    /**
     * Renders the markdown text under the cover into a file of the type (PDF only), stores it and
     * returns its URL.
     *
     * @param markdownContent report text in markdown
     * @param title           document title, also the base of the file name
     * @param fileType        output type
     * @param cover           cover page text; null for no cover page
     */
    public static String genFileUrl(String markdownContent, String title, FileType fileType, FileCoverText cover) {
        // Checked before any rendering, so other types neither render nor upload.
        if (fileType != FileType.PDF) {
            throw new KDBizException("unsupported file type: " + fileType);
        }
        byte[] content;
        try {
            content = renderPdf(markdownContent, title, cover);
        } catch (DocumentException | IOException e) {
            log.error("render pdf failed", e);
            throw new KDBizException("render pdf failed: " + e.getMessage());
        }
        String fileName = fileName(title, cover) + "." + fileType.getCode();
        // The URL returned is whatever the upload call returns.
        String url = FileService.upload(fileName, content);
        log.info("report file stored: {}", url);
        return url;
    }

    private static byte[] renderPdf(String markdown, String title, FileCoverText cover) throws DocumentException, IOException {
        // A CJK font in horizontal UCS-2 encoding, not embedded, is used for all text so Chinese
        // characters can be drawn.
        BaseFont baseFont = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Margins in points: 56 left and right, 64 top and bottom; the footer is drawn inside the
        // bottom margin.
        Document document = new Document(PageSize.A4, 56, 56, 64, 64);
        PdfWriter writer = PdfWriter.getInstance(document, out);
        // An explicit title wins, then the cover main and sub title joined, else "".
        String documentTitle = title != null && !title.isBlank() ? title
                : cover == null ? "" : join(cover.getMainTitle(), cover.getSubTitle());
        // The footer is added only with a cover that asks for it. It is registered before the
        // document opens, so the first page gets it too.
        if (cover != null && cover.isHasFooter()) {
            writer.setPageEvent(new Footer(baseFont, documentTitle));
        }
        // Document metadata must be set before open().
        document.addTitle(documentTitle);
        document.open();
        // The cover gets a page of its own; without a cover, a non-blank title becomes a level-1
        // heading.
        if (cover != null) {
            addCover(document, baseFont, cover);
            document.newPage();
        } else if (!documentTitle.isBlank()) {
            addHeading(document, baseFont, 1, documentTitle);
        }
        addMarkdown(document, baseFont, markdown == null ? "" : markdown);
        // a document needs at least one element
        document.add(new Paragraph(" ", new Font(baseFont, BODY_SIZE)));
        document.close();
        return out.toByteArray();
    }

    private static void addCover(Document document, BaseFont baseFont, FileCoverText cover) throws DocumentException {
        Paragraph spacer = new Paragraph(" ", new Font(baseFont, BODY_SIZE));
        // Pushes the cover titles about 220pt down the page.
        spacer.setSpacingBefore(220f);
        document.add(spacer);
        addCentered(document, cover.getMainTitle(), new Font(baseFont, 26f, Font.BOLD), 0f);
        addCentered(document, cover.getSubTitle(), new Font(baseFont, 18f), 18f);
        addCentered(document, cover.getStockCodeText(), new Font(baseFont, 12f, Font.NORMAL, GRAY), 28f);
    }

    private static void addCentered(Document document, String text, Font font, float spacingBefore) throws DocumentException {
        // Blank parts are skipped together with their spacing, so a missing subtitle leaves no
        // gap.
        if (text == null || text.isBlank()) {
            return;
        }
        Paragraph paragraph = new Paragraph(text.trim(), font);
        paragraph.setAlignment(Element.ALIGN_CENTER);
        paragraph.setSpacingBefore(spacingBefore);
        document.add(paragraph);
    }

    private static void addMarkdown(Document document, BaseFont baseFont, String markdown) throws DocumentException {
        // CRLF and lone CR become "\n" so the split sees every line. Tags are replaced by a
        // newline, so the text after a tag starts its own line.
        String text = OUTPUT_TAG.matcher(markdown.replace("\r\n", "\n").replace('\r', '\n')).replaceAll("\n");
        // a heading joined to the end of the summary line starts its own line
        text = GLUED_HEADING.matcher(text).replaceAll("$1\n$2");
        List<String> tableRows = new ArrayList<>();
        boolean inCode = false;
        // Two pieces of state: inCode flips at each fence, and tableRows collects consecutive pipe
        // lines until some other line flushes them.
        for (String line : text.split("\n")) {
            String trimmed = line.strip();
            // Fence lines are never printed; any language word after the backticks goes with them.
            if (trimmed.startsWith("```")) {
                inCode = !inCode;
                continue;
            }
            // Pipe lines inside code are printed as code, not as tables.
            if (!inCode && trimmed.startsWith("|")) {
                tableRows.add(trimmed);
                continue;
            }
            // Any other line, blank or not, ends a pending table, so the table is printed before
            // that line.
            if (!tableRows.isEmpty()) {
                addTable(document, baseFont, tableRows);
                tableRows.clear();
            }
            // Blank lines are dropped, inside code blocks as well.
            if (trimmed.isEmpty()) {
                continue;
            }
            if (inCode) {
                // Code lines keep their leading spaces and get no block parsing, only inline
                // handling.
                addParagraph(document, baseFont, line, 0f, false);
                continue;
            }
            Matcher heading = HEADING.matcher(trimmed);
            Matcher bullet = BULLET.matcher(trimmed);
            Matcher numbered = NUMBERED.matcher(trimmed);
            // Leading whitespace is counted in characters (a tab counts as one), halved and capped
            // at 4 steps of 12pt. Four spaces give 24pt, and ten spaces give 5, capped to 48pt.
            float indent = Math.min(4, (line.length() - line.stripLeading().length()) / 2) * 12f;
            // The first matching form wins, in this order: heading, rule, bullet, number, quote,
            // plain text.
            if (heading.matches()) {
                addHeading(document, baseFont, heading.group(1).length(), heading.group(2));
            } else if (RULE.matcher(trimmed).matches()) {
                document.add(new Chunk(new LineSeparator(0.5f, 100f, GRAY, Element.ALIGN_CENTER, -2f)));
            } else if (bullet.matches()) {
                // The marker becomes "•", and the extra 12pt plus the hanging indent let wrapped
                // lines align past it.
                addParagraph(document, baseFont, "• " + bullet.group(1), indent + 12f, true);
            } else if (numbered.matches()) {
                addParagraph(document, baseFont, numbered.group(1) + " " + numbered.group(2), indent + 12f, true);
            } else if (trimmed.startsWith(">")) {
                // All leading quote marks go, so ">> note" prints "note", 18pt further in.
                addParagraph(document, baseFont, trimmed.replaceFirst("^>+\\s*", ""), indent + 18f, false);
            } else {
                addParagraph(document, baseFont, trimmed, indent, false);
            }
        }
        // Flushes a table that ends the text.
        if (!tableRows.isEmpty()) {
            addTable(document, baseFont, tableRows);
        }
    }

    private static void addHeading(Document document, BaseFont baseFont, int level, String text) throws DocumentException {
        // The level comes from one to six marks, or is 1 from renderPdf, so the index stays within
        // the array.
        float[] sizes = {18f, 15f, 13f, 12f, 12f, 12f};
        Paragraph paragraph = new Paragraph();
        // Markers are stripped because the whole heading is already bold.
        paragraph.add(new Phrase(plain(text), new Font(baseFont, sizes[level - 1], Font.BOLD)));
        paragraph.setSpacingBefore(level == 1 ? 14f : 10f);
        paragraph.setSpacingAfter(6f);
        document.add(paragraph);
    }

    private static void addParagraph(Document document, BaseFont baseFont, String text, float indent, boolean hanging)
            throws DocumentException {
        Paragraph paragraph = inline(text, baseFont, BODY_SIZE, false);
        // 11pt text with 17.6pt line spacing.
        paragraph.setLeading(BODY_SIZE * 1.6f);
        paragraph.setIndentationLeft(indent);
        if (hanging) {
            // The first line is pulled back 10pt. With indent 12 the marker starts at 2pt and
            // wrapped lines at 12pt.
            paragraph.setFirstLineIndent(-10f);
        }
        paragraph.setSpacingAfter(4f);
        document.add(paragraph);
    }

    private static void addTable(Document document, BaseFont baseFont, List<String> rows) throws DocumentException {
        List<List<String>> cells = new ArrayList<>();
        for (String row : rows) {
            // One outer pipe is stripped on each side. The -1 limit keeps empty trailing cells, so
            // "| a | |" gives "a" and "".
            String body = row.replaceAll("^\\|", "").replaceAll("\\|$", "");
            List<String> values = new ArrayList<>(Arrays.asList(body.split("\\|", -1)));
            values.replaceAll(String::trim);
            // A row is skipped only when every cell looks like dashes with optional colons; an
            // empty cell does not match, so that row is kept.
            if (values.stream().allMatch(v -> TABLE_SEPARATOR.matcher(v.replace(" ", "")).matches())) {
                continue;
            }
            cells.add(values);
        }
        // The widest row sets the column count, and shorter rows are padded with empty cells.
        int columns = cells.stream().mapToInt(List::size).max().orElse(0);
        // For example, a table made only of separator rows draws nothing.
        if (columns == 0) {
            return;
        }
        PdfPTable table = new PdfPTable(columns);
        table.setWidthPercentage(100f);
        table.setSpacingBefore(6f);
        table.setSpacingAfter(8f);
        // The first kept row is the header: shaded, bold, and repeated at the top of each page the
        // table spans.
        table.setHeaderRows(1);
        for (int r = 0; r < cells.size(); r++) {
            for (int c = 0; c < columns; c++) {
                String value = c < cells.get(r).size() ? cells.get(r).get(c) : "";
                PdfPCell cell = new PdfPCell(inline(value, baseFont, 9f, r == 0));
                cell.setPadding(4f);
                if (r == 0) {
                    cell.setBackgroundColor(HEADER_BACKGROUND);
                }
                table.addCell(cell);
            }
        }
        document.add(table);
    }

    /**
     * A paragraph of one line with **bold** spans; links and code marks become plain text.
     */
    private static Paragraph inline(String text, BaseFont baseFont, float size, boolean bold) {
        // "see [doc](a) `x`" becomes "see doc x" before bold spans are split out.
        String value = IMAGE_OR_LINK.matcher(text).replaceAll("$1").replace("`", "");
        Font normal = new Font(baseFont, size, bold ? Font.BOLD : Font.NORMAL);
        Font strong = new Font(baseFont, size, Font.BOLD);
        Paragraph paragraph = new Paragraph();
        Matcher matcher = BOLD.matcher(value);
        int from = 0;
        // Text between matches goes in the base font and each span in bold; the tail after the
        // last match is added below.
        while (matcher.find()) {
            paragraph.add(new Chunk(value.substring(from, matcher.start()), normal));
            paragraph.add(new Chunk(matcher.group(1) != null ? matcher.group(1) : matcher.group(2), strong));
            from = matcher.end();
        }
        paragraph.add(new Chunk(value.substring(from), normal));
        return paragraph;
    }

    private static String plain(String text) {
        // An unmatched group yields empty text in replaceAll, so "$1$2" unwraps either bold form.
        return BOLD.matcher(IMAGE_OR_LINK.matcher(text).replaceAll("$1")).replaceAll("$1$2").replace("`", "").trim();
    }

    private static String fileName(String title, FileCoverText cover) {
        String base = title != null && !title.isBlank() ? title
                : cover == null ? "" : join(cover.getMainTitle(), cover.getSubTitle());
        // Path-illegal characters and whitespace runs become one "_", so "Q2 Report: A/B" gives
        // "Q2_Report_A_B".
        base = base.replaceAll("[\\\\/:*?\"<>|\\s]+", "_");
        if (base.isBlank()) {
            base = "report";
        }
        // The 60-character cap applies before the suffix is added.
        if (base.length() > 60) {
            base = base.substring(0, 60);
        }
        String stamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        // Adds a second-precision timestamp plus eight characters of a random UUID, so renders
        // within the same second still get distinct names.
        return base + "_" + stamp + "_" + UUID.randomUUID().toString().substring(0, 8);
    }

    private static String join(String first, String second) {
        // The two parts are joined with no separator, then trimmed.
        return ((first == null ? "" : first) + (second == null ? "" : second)).trim();
    }

    /**
     * Footer of every page: generation date on the cover, title and page number on the others.
     */
    private static final class Footer extends PdfPageEventHelper {

        private final Font font;
        private final String title;
        /**
         * Fixed when the footer is built, so every page shows the render date.
         */
        private final String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        private Footer(BaseFont baseFont, String title) {
            this.font = new Font(baseFont, 9f, Font.NORMAL, GRAY);
            this.title = title;
        }

        @Override
        public void onEndPage(PdfWriter writer, Document document) {
            PdfContentByte canvas = writer.getDirectContent();
            // The text baseline sits 24pt below the bottom margin, with the rule 12pt above it.
            float y = document.bottom() - 24f;
            // Saving and restoring the state keeps the gray stroke and line width out of the page
            // content.
            canvas.saveState();
            canvas.setColorStroke(GRAY);
            canvas.setLineWidth(0.5f);
            canvas.moveTo(document.left(), y + 12f);
            canvas.lineTo(document.right(), y + 12f);
            canvas.stroke();
            canvas.restoreState();
            int page = writer.getPageNumber();
            // The footer is registered only with a cover, so page 1 is always the cover page and
            // shows just the date.
            if (page == 1) {
                ColumnText.showTextAligned(canvas, Element.ALIGN_CENTER, new Phrase(date, font),
                        (document.left() + document.right()) / 2, y, 0);
            } else {
                ColumnText.showTextAligned(canvas, Element.ALIGN_LEFT, new Phrase(title, font), document.left(), y, 0);
                ColumnText.showTextAligned(canvas, Element.ALIGN_RIGHT, new Phrase(String.valueOf(page), font),
                        document.right(), y, 0);
            }
        }
    }
}
