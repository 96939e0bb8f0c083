package kd.laver.dfa.erp.business.reportframework.entity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Report framework (outline) types. The outline is stored as JSON in the report record and
 * bound to these classes: an outline holds top-level paragraphs, each paragraph may hold
 * sub-paragraphs and its own data source.
 */
public final class FrameworkConverter {

    private FrameworkConverter() {
    }

    /**
     * Root of a report outline.
     */
    public static class FrameworkOutline {

        private List<Paragraph> allParagraphs = new ArrayList<>();

        public FrameworkOutline() {
        }

        public List<Paragraph> getAllParagraphs() {
            return allParagraphs;
        }

        public void setAllParagraphs(List<Paragraph> allParagraphs) {
            this.allParagraphs = allParagraphs == null ? new ArrayList<>() : allParagraphs;
        }
    }

    /**
     * One section of the outline. Level 1 is a top section; each child level adds 1.
     */
    public static class Paragraph {

        private String paragraphName;

        private String paragraphContent;

        private int level;

        private List<Paragraph> subParagraphs;

        private ParagraphDatasource paragraphDataSource;

        public Paragraph() {
        }

        /**
         * True when this section has a data source of its own with at least one configured part.
         */
        public boolean hasConfigAny() {
            if (paragraphDataSource == null) {
                return false;
            }
            return (paragraphDataSource.getReportTableConfig() != null && paragraphDataSource.getReportTableConfig().hasConfigured())
                    || (paragraphDataSource.getFrameworkMetricConfig() != null && paragraphDataSource.getFrameworkMetricConfig().hasConfigured())
                    || (paragraphDataSource.getAcctBalanceTableConfig() != null && paragraphDataSource.getAcctBalanceTableConfig().hasConfigured());
        }

        /**
         * Markdown heading of this section, e.g. "## 盈利能力分析" at level 2.
         */
        public String currentParagraphTitle() {
            return "#".repeat(Math.max(level, 1)) + " " + (paragraphName == null ? "" : paragraphName);
        }

        /**
         * This section and its sub-sections as markdown: each heading followed by its content.
         */
        public String currentParagraphContent() {
            StringBuilder sb = new StringBuilder();
            appendOutline(sb, this);
            return sb.toString().trim();
        }

        private static void appendOutline(StringBuilder sb, Paragraph paragraph) {
            sb.append(paragraph.currentParagraphTitle()).append("\n");
            if (StringUtils.isNotBlank(paragraph.getParagraphContent())) {
                sb.append(paragraph.getParagraphContent().trim()).append("\n");
            }
            if (paragraph.getSubParagraphs() != null) {
                for (Paragraph sub : paragraph.getSubParagraphs()) {
                    appendOutline(sb, sub);
                }
            }
        }

        public String getParagraphName() {
            return paragraphName;
        }

        public void setParagraphName(String paragraphName) {
            this.paragraphName = paragraphName;
        }

        public String getParagraphContent() {
            return paragraphContent;
        }

        public void setParagraphContent(String paragraphContent) {
            this.paragraphContent = paragraphContent;
        }

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public List<Paragraph> getSubParagraphs() {
            return subParagraphs;
        }

        public void setSubParagraphs(List<Paragraph> subParagraphs) {
            this.subParagraphs = subParagraphs;
        }

        public ParagraphDatasource getParagraphDataSource() {
            return paragraphDataSource;
        }

        public void setParagraphDataSource(ParagraphDatasource paragraphDataSource) {
            this.paragraphDataSource = paragraphDataSource;
        }
    }
}
