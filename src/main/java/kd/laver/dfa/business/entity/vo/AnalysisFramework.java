/*
 * Assembles the report text given to the model as background for one company and report period.
 * The builder collects master data, the ability-to-chapter choice and the two data-access objects,
 * and the constructor swaps null maps for empty ones. The first getBackground call makes
 * loadChapters read the document directory and the chapter contents, and it keeps them as an
 * unmodifiable list under the object's lock for later calls. getBackground either joins every
 * chapter, or resolves each chosen name with find, adds the deeper sections that follow it, and
 * joins those in document order. It then cuts the text to the character limit.
 */
package kd.laver.dfa.business.entity.vo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.is.fin.document.dao.FinRptDocDirectoryDAO;
import kd.laver.dfa.is.fin.document.service.FinRptDocumentService;
import kd.laver.dfa.is.report.utils.ReportPeriodUtils;

/**
 * Analysis context of one company and report period. It loads the report document text (the
 * background given to the model): the whole text, or the chapters the model chose for an ability.
 * Built with {@link #create()}; safe to read from several threads.
 */
public class AnalysisFramework {

    private static final Log log = LogFactory.getLog(AnalysisFramework.class);

    /**
     * Chapter name that stands for the whole document.
     */
    private static final String FULL_TEXT = "[全文]";

    private final String stockCode;
    private final String stockName;
    private final String industry;
    private final String catalogue;
    private final Map<String, String> catalogueMap;
    private final String quarterlyPeriod;
    private final Map<String, List<String>> abilityNameAndChapterName;
    private final FinRptDocDirectoryDAO finRptDocDirectoryDAO;
    private final FinRptDocumentService finRptDocumentService;

    /**
     * Chapters in directory order. The field is null until the first successful load and is then
     * kept for the object's lifetime. It is read and written only inside the synchronized
     * loadChapters.
     */
    private List<Chapter> chapters;

    private AnalysisFramework(Builder builder) {
        this.stockCode = builder.stockCode;
        this.stockName = builder.stockName;
        this.industry = builder.industry;
        this.catalogue = builder.catalogue;
        // Null maps become empty maps so that find and getBackground can iterate and look up
        // without null checks.
        this.catalogueMap = builder.catalogueMap == null ? Collections.emptyMap() : builder.catalogueMap;
        this.quarterlyPeriod = builder.quarterlyPeriod;
        this.abilityNameAndChapterName = builder.abilityNameAndChapterName == null
                ? Collections.emptyMap() : builder.abilityNameAndChapterName;
        this.finRptDocDirectoryDAO = builder.finRptDocDirectoryDAO;
        this.finRptDocumentService = builder.finRptDocumentService;
    }

    public static Builder create() {
        return new Builder();
    }

    /**
     * The whole report text, cut to at most llmInputLimit characters.
     */
    public String getBackground(int llmInputLimit) {
        // Passing a null selection to join takes every chapter.
        return truncate(join(loadChapters(), null), llmInputLimit);
    }

    /**
     * The text of the chapters chosen for the ability (each with its sections), cut to at most
     * llmInputLimit characters. With no choice, "[全文]" or no chapter found it is the whole text.
     */
    public String getBackground(String abilityName, int llmInputLimit) {
        List<Chapter> all = loadChapters();
        List<String> names = abilityNameAndChapterName.get(abilityName);
        // A "[全文]" entry anywhere in the list, after trimming, wins over any other names given
        // with it. For example, ["第三节", " [全文] "] yields the whole text.
        if (names == null || names.isEmpty() || names.stream().anyMatch(n -> n != null && FULL_TEXT.equals(n.trim()))) {
            return truncate(join(all, null), llmInputLimit);
        }
        // The TreeSet keeps the indexes sorted and unique, so a chapter chosen both directly and
        // as a section of another chosen chapter is printed once, in document order.
        TreeSet<Integer> selected = new TreeSet<>();
        for (String name : names) {
            int index = find(all, name);
            if (index < 0) {
                log.warn("chapter not found in the report of {} {}: {}", stockCode, quarterlyPeriod, name);
                continue;
            }
            selected.add(index);
            // Following chapters are added while their level is deeper than the chosen one,
            // stopping at the first chapter at the same or a higher level. With levels [1,2,2,1],
            // choosing index 0 adds 1 and 2 and stops at 3.
            for (int i = index + 1; i < all.size() && all.get(i).level > all.get(index).level; i++) {
                selected.add(i);
            }
        }
        // When no name was resolved, null is passed instead of an empty set, so the result falls
        // back to the whole text rather than an empty string.
        return truncate(join(all, selected.isEmpty() ? null : selected), llmInputLimit);
    }

    public String getStockCode() {
        return stockCode;
    }

    public String getStockName() {
        return stockName;
    }

    public String getQuarterlyPeriod() {
        return quarterlyPeriod;
    }

    public Map<String, List<String>> getAbilityNameAndChapterName() {
        return abilityNameAndChapterName;
    }

    /**
     * Index of the chapter named by the model: through the catalogue map, then by title.
     */
    private int find(List<Chapter> all, String name) {
        // normalize drops all whitespace, including the ideographic space, so "第 三节" matches
        // "第三节". A blank or null name matches nothing.
        String wanted = normalize(name);
        if (wanted.isEmpty()) {
            return -1;
        }
        // First step: catalogue titles are compared after normalizing, and a match's value is
        // looked up as a chapter key. If that key is on no chapter, the search goes on through
        // other entries and then through titles.
        for (Map.Entry<String, String> entry : catalogueMap.entrySet()) {
            if (wanted.equals(normalize(entry.getKey())) && entry.getValue() != null) {
                for (int i = 0; i < all.size(); i++) {
                    if (entry.getValue().equals(all.get(i).key)) {
                        return i;
                    }
                }
            }
        }
        // Second step: an exact normalized title match, where the first chapter in document order
        // wins.
        for (int i = 0; i < all.size(); i++) {
            if (wanted.equals(normalize(all.get(i).title))) {
                return i;
            }
        }
        // Last step: containment in either direction, returning the earliest chapter. Titles
        // shorter than two characters are skipped, since an empty title is contained in every
        // name.
        for (int i = 0; i < all.size(); i++) {
            String title = normalize(all.get(i).title);
            if (title.length() > 1 && (title.contains(wanted) || wanted.contains(title))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * An empty result is cached too, so missing inputs are not looked up again. If a load call
     * throws, the field stays null and the next call tries again.
     */
    private synchronized List<Chapter> loadChapters() {
        if (chapters != null) {
            return chapters;
        }
        List<Chapter> loaded = new ArrayList<>();
        // With any input missing, every background is the empty string.
        if (stockCode == null || quarterlyPeriod == null || finRptDocDirectoryDAO == null || finRptDocumentService == null) {
            chapters = loaded;
            return chapters;
        }
        String reportDate = ReportPeriodUtils.convertQuarterlyReportDateStr(quarterlyPeriod);
        List<DynamicObject> directory = finRptDocDirectoryDAO.loadDirectory(stockCode, reportDate);
        // Contents are fetched in one batch by directory row id. A row with no content gets "".
        List<Long> ids = directory.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
        Map<Long, String> contents = finRptDocumentService.loadChapterContents(stockCode, reportDate, ids);
        for (DynamicObject row : directory) {
            long id = row.getLong("id");
            String number = row.getString("number");
            // The chapter key is the directory number, or the id as text when the number is blank.
            // find compares catalogueMap values against this key.
            loaded.add(new Chapter(number == null || number.isBlank() ? String.valueOf(id) : number,
                    row.getInt("level"), row.getString("title"), contents.getOrDefault(id, "")));
        }
        chapters = Collections.unmodifiableList(loaded);
        return chapters;
    }

    /**
     * A null selected means every chapter. Each chapter adds its trimmed title and trimmed content
     * on separate lines, skipping blank ones, so a chapter with both blank adds nothing.
     */
    private static String join(List<Chapter> all, TreeSet<Integer> selected) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < all.size(); i++) {
            if (selected != null && !selected.contains(i)) {
                continue;
            }
            Chapter chapter = all.get(i);
            if (chapter.title != null && !chapter.title.isBlank()) {
                sb.append(chapter.title.trim()).append('\n');
            }
            if (!chapter.content.isBlank()) {
                sb.append(chapter.content.trim()).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * A limit of zero or less gives "". Otherwise only the first limit characters are kept, for
     * example a 10-character text with limit 4 keeps 4.
     */
    private static String truncate(String text, int limit) {
        if (limit <= 0) {
            return "";
        }
        return text.length() > limit ? text.substring(0, limit) : text;
    }

    private static String normalize(String text) {
        return text == null ? "" : text.replaceAll("[\\s\\u3000]", "");
    }

    /**
     * Content is never null, so join can call isBlank on it directly.
     */
    private static final class Chapter {
        private final String key;
        private final int level;
        private final String title;
        private final String content;

        private Chapter(String key, int level, String title, String content) {
            this.key = key;
            this.level = level;
            this.title = title;
            this.content = content == null ? "" : content;
        }
    }

    /**
     * Fluent builder of an {@link AnalysisFramework}.
     */
    public static class Builder {
        private String stockCode;
        private String stockName;
        private String industry;
        private String catalogue;
        private Map<String, String> catalogueMap;
        private String quarterlyPeriod;
        private Map<String, List<String>> abilityNameAndChapterName;
        private FinRptDocDirectoryDAO finRptDocDirectoryDAO;
        private FinRptDocumentService finRptDocumentService;

        public Builder setStockCode(String stockCode) {
            this.stockCode = stockCode;
            return this;
        }

        public Builder setStockName(String stockName) {
            this.stockName = stockName;
            return this;
        }

        public Builder setIndustry(String industry) {
            this.industry = industry;
            return this;
        }

        public Builder setCatalogue(String catalogue) {
            this.catalogue = catalogue;
            return this;
        }

        public Builder setCatalogueMap(Map<String, String> catalogueMap) {
            this.catalogueMap = catalogueMap;
            return this;
        }

        /**
         * Period code "yyyy-NN".
         */
        public Builder setQuarterlyPeriod(String quarterlyPeriod) {
            this.quarterlyPeriod = quarterlyPeriod;
            return this;
        }

        public Builder setAbilityNameAndChapterName(Map<String, List<String>> abilityNameAndChapterName) {
            this.abilityNameAndChapterName = abilityNameAndChapterName;
            return this;
        }

        public Builder setFinRptDocDirectoryDAO(FinRptDocDirectoryDAO finRptDocDirectoryDAO) {
            this.finRptDocDirectoryDAO = finRptDocDirectoryDAO;
            return this;
        }

        public Builder setFinRptDocumentService(FinRptDocumentService finRptDocumentService) {
            this.finRptDocumentService = finRptDocumentService;
            return this;
        }

        /**
         * No field is checked here. Missing codes, period or services only lead to an empty
         * chapter list in loadChapters.
         */
        public AnalysisFramework build() {
            return new AnalysisFramework(this);
        }
    }
}
