/*
 * Builds the data text for one analysis ability and runs its prompt. loadBackgroundQuota
 * normalizes the stock code and then picks an output by capacity name: a company profile, a peer
 * comparison at a single report date, or a metric table over several period-end dates. Metric
 * values come from FiQuotaOpenService keyed by stock code, period and item number, and are
 * formatted by unit. validateInputLength checks the combined length of background and metric text
 * against a configured or given limit. The static invokeLLMWithRetryAndTranslateToEnglish retries
 * the prompt, adds a heading when one is missing, and can translate the answer in a second call.
 */
package kd.laver.dfa.business.fireport;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.business.entity.vo.AnalysisFramework;
import kd.laver.dfa.business.enums.ReportAnalysisPromptEnum;
import kd.laver.dfa.business.utils.LlmOutputUtils;
import kd.laver.dfa.common.enums.PromptEnum;
import kd.laver.dfa.common.llm.CosmicGaiServiceHelper;
import kd.laver.dfa.common.utils.StockCodeUtils;
import kd.laver.dfa.common.utils.SysConfigServiceHelper;
import kd.laver.dfa.is.fin.data.entity.IpoCompanyInfo;
import kd.laver.dfa.is.fin.data.service.ListedCompanyService;
import kd.laver.dfa.is.fin.data.service.impl.ListedCompanyServiceImpl;
import kd.laver.dfa.is.report.enums.FiPeriodTypeEnum;
import kd.laver.dfa.is.report.enums.TaskFlowTypeEnum;
import kd.laver.dfa.is.report.pojo.model.item.FiRptItem;
import kd.laver.dfa.is.report.service.FiQuotaOpenService;
import kd.laver.dfa.is.report.service.FiRptItemOpenService;
import kd.laver.dfa.is.report.service.impl.FiQuotaOpenServiceImpl;
import kd.laver.dfa.is.report.service.impl.FiRptItemOpenServiceImpl;
import kd.laver.dfa.is.report.utils.ReportPeriodUtils;

/**
 * One ability of a report analysis: loads its metric data and calls its model prompt.
 */
public class AbilityCycleService {

    private static final Log log = LogFactory.getLog(AbilityCycleService.class);

    private static final String COMPANY_INTRODUCE = "公司信息";
    private static final String TRANSLATE_PROMPT = "Translate the following financial analysis into English. Keep the "
            + "markdown structure, headings, tables and numbers unchanged and output only the translation.";
    private static final BigDecimal HUNDRED_MILLION = new BigDecimal("100000000");
    private static final BigDecimal TEN_THOUSAND = new BigDecimal("10000");
    /**
     * Number of quarter-end columns used when singleQuarter is set.
     */
    private static final int SINGLE_QUARTER_COLUMNS = 5;
    /**
     * At most four peers get table columns, while the opening line names only the first two.
     */
    private static final int PEER_COUNT = 4;

    private final FiQuotaOpenService fiQuotaOpenService = new FiQuotaOpenServiceImpl();
    private final FiRptItemOpenService fiRptItemOpenService = new FiRptItemOpenServiceImpl();
    private final ListedCompanyService listedCompanyService = new ListedCompanyServiceImpl();

    /**
     * Data text of a capacity for the framework's company and period: the company profile for
     * "公司信息"; for "竞争分析" the names of the two closest peers, each followed by a comma, then a
     * table comparing the company with its peers; otherwise a markdown table of the capacity's
     * metrics over the periods of the flow. With singleQuarter the columns are the last quarters
     * alone. "" when there is no data.
     */
    public String loadBackgroundQuota(String capacityName, AnalysisFramework framework, TaskFlowTypeEnum flowType, Boolean singleQuarter) {
        // The code is converted with reverseHkStockCodeConvert before the checks. A blank code or
        // period returns "" before any service call.
        String stockCode = StockCodeUtils.reverseHkStockCodeConvert(framework.getStockCode());
        String quarterlyPeriod = framework.getQuarterlyPeriod();
        if (stockCode == null || stockCode.isBlank() || quarterlyPeriod == null || quarterlyPeriod.isBlank()) {
            return "";
        }
        // company is null when no company info is found, and both companyIntroduce and competition
        // handle that.
        IpoCompanyInfo company = company(stockCode);
        if (COMPANY_INTRODUCE.equals(capacityName)) {
            return companyIntroduce(company);
        }
        // The period code is turned into an ISO date. LocalDate.parse throws if the converted
        // string is not in that form.
        LocalDate reportDate = LocalDate.parse(ReportPeriodUtils.convertQuarterlyReportDateStr(quarterlyPeriod));
        List<FiRptItem> items = fiRptItemOpenService.getAbilityItems(capacityName);
        if (ReportAnalysisPromptEnum.COMPETITION_ANALYSIS.getChineseName().equals(capacityName)) {
            return competition(company, stockCode, reportDate, items);
        }
        boolean single = Boolean.TRUE.equals(singleQuarter);
        // For report date 2024-06-30, single gives 2024-06-30, 2024-03-31, 2023-12-31, 2023-09-30
        // and 2023-06-30. A non-annual flow without single gives 2024-06-30 and 2023-06-30.
        List<String> periods = single ? quarterEnds(reportDate) : sameDateOfYears(reportDate, yearCount(flowType));
        return metricTable(stockCode, periods, items, single);
    }

    /**
     * Throws when background and metric data together exceed the configured number of characters
     * ("max_capability_total_input_length", default 120000).
     */
    public void validateInputLength(String background, String quota) {
        // Integer.parseInt throws NumberFormatException when the configured value is not a whole
        // number.
        int limit = Integer.parseInt(SysConfigServiceHelper.getConfigValue("max_capability_total_input_length", "120000"));
        check(background, quota, limit);
    }

    /**
     * Throws when background and metric data together exceed limitThousands thousand characters.
     */
    public void validateInputLength(String background, String quota, int limitThousands) {
        // For example, 120 thousands gives 120000. The product is an int, so values above 2147483
        // wrap.
        check(background, quota, limitThousands * 1000);
    }

    /**
     * Calls the ability's prompt, retrying on an error or an empty answer ("llm_ability_max_retries",
     * default 2), and translates the answer to English when asked. The answer starts with a
     * level-one heading; "" when every call failed.
     */
    public static String invokeLLMWithRetryAndTranslateToEnglish(String abilityName, Long promptId, Map<String, Object> varParams,
                                                                 boolean translateToEnglish) {
        int retries = Integer.parseInt(SysConfigServiceHelper.getConfigValue("llm_ability_max_retries", "2"));
        String result = "";
        // At most retries + 1 calls are made, stopping at the first non-blank answer, which means
        // up to three calls by default. A negative setting makes no call and returns "".
        for (int attempt = 0; attempt <= retries && result.isBlank(); attempt++) {
            try {
                result = LlmOutputUtils.removeThinkTag(CosmicGaiServiceHelper.syncCallLlm("", promptId, varParams));
                if (result.isBlank()) {
                    log.warn("empty answer of ability {}, prompt {}, attempt {}", abilityName, promptId, attempt + 1);
                }
            } catch (Exception e) {
                log.error("ability {} prompt {} attempt {} failed", abilityName, promptId, attempt + 1, e);
                // Resetting makes a failed call count as empty, so the loop keeps trying.
                result = "";
            }
        }
        if (result.isBlank()) {
            return "";
        }
        // The heading uses the ability's display name in the user's language. A name that is no
        // ability is used as given.
        if (!hasTopHeading(result)) {
            result = "# " + ReportAnalysisPromptEnum.getAnalysisNameForChineseName(abilityName) + "\n" + result;
        }
        // Translation is attempted once. A failure or a blank translation keeps the untranslated
        // answer.
        if (translateToEnglish) {
            try {
                Map<String, Object> vars = new HashMap<>();
                vars.put("prompt", TRANSLATE_PROMPT);
                // The answer goes in as the input text, and the fixed instruction goes in the
                // "prompt" variable of the common prompt.
                String translated = LlmOutputUtils.removeThinkTag(
                        CosmicGaiServiceHelper.syncCallLlm(result, PromptEnum.DEEP_V3_COMMON_PROMPT.getPromptId(), vars));
                if (!translated.isBlank()) {
                    result = translated;
                }
            } catch (Exception e) {
                log.error("translation of ability {} failed", abilityName, e);
            }
        }
        return result;
    }

    private static void check(String background, String quota, int limit) {
        // A null text counts as zero length. Only a total strictly above the limit throws.
        int length = (background == null ? 0 : background.length()) + (quota == null ? 0 : quota.length());
        if (length > limit) {
            throw new KDBizException("input too long: " + length + " > " + limit);
        }
    }

    private static boolean hasTopHeading(String text) {
        // A level-one heading counts whether it is at the start or at the start of any later line.
        return text.startsWith("# ") || text.contains("\n# ");
    }

    private IpoCompanyInfo company(String stockCode) {
        List<IpoCompanyInfo> infos = listedCompanyService.getCompanyInfoByStockCodes(Collections.singletonList(stockCode));
        return infos.isEmpty() ? null : infos.get(0);
    }

    private static String companyIntroduce(IpoCompanyInfo company) {
        if (company == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        line(sb, "公司名称", company.getStockName());
        line(sb, "股票代码", company.getStockCode());
        line(sb, "所属行业", company.getIndustryName());
        line(sb, "记账本位币", company.getCurrency());
        String date = company.getAccountingDate();
        // The accounting date is read as four digits, month then day, so "1231" becomes "12月31日".
        // Any other length is left out.
        if (date != null && date.trim().length() == 4) {
            line(sb, "会计年度截止日", date.trim().substring(0, 2) + "月" + date.trim().substring(2) + "日");
        }
        line(sb, "公司简介", company.getIntroduction());
        return sb.toString();
    }

    private static void line(StringBuilder sb, String label, String value) {
        if (value != null && !value.isBlank()) {
            // Blank values are left out. Each line is the label, a full-width colon, then the
            // trimmed value.
            sb.append(label).append('：').append(value.trim()).append('\n');
        }
    }

    private String competition(IpoCompanyInfo company, String stockCode, LocalDate reportDate, List<FiRptItem> items) {
        String period = reportDate.toString();
        // Peers share the company's industry code, with the company itself excluded. There are
        // none when the company is unknown.
        List<IpoCompanyInfo> peers = company == null ? new ArrayList<>()
                : listedCompanyService.getCompaniesByIndustry(company.getIndustryCode()).stream()
                .filter(p -> !stockCode.equals(p.getStockCode())).collect(Collectors.toList());
        List<String> codes = new ArrayList<>();
        codes.add(stockCode);
        peers.forEach(p -> codes.add(p.getStockCode()));
        // One quota query covers the company and every peer at the single period.
        Map<String, Map<String, Map<String, String>>> data = fiQuotaOpenService.getGlobalQuotaData(codes,
                Collections.singletonList(period), items);
        // peers with the largest first metric come first
        if (!items.isEmpty()) {
            String first = items.get(0).getNumber();
            // Peers are ordered by the first item's value, highest first, with peers lacking a
            // value last. value throws NumberFormatException on a non-numeric stored string.
            peers.sort(Comparator.comparing((IpoCompanyInfo p) -> value(data, p.getStockCode(), period, first),
                    Comparator.nullsLast(Comparator.reverseOrder())));
        }
        List<IpoCompanyInfo> shown = peers.subList(0, Math.min(PEER_COUNT, peers.size()));
        StringBuilder sb = new StringBuilder();
        // The line always has two commas. With one peer it reads "Name,,", and with none ",,".
        sb.append(shown.size() > 0 ? shown.get(0).getStockName() : "").append(',')
                .append(shown.size() > 1 ? shown.get(1).getStockName() : "").append(",\n");
        if (items.isEmpty()) {
            return sb.toString();
        }
        List<String> names = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        // Column 0 is the company itself, and its name falls back to the code when the company is
        // unknown.
        names.add(company == null ? stockCode : company.getStockName());
        columns.add(stockCode);
        for (IpoCompanyInfo peer : shown) {
            names.add(peer.getStockName());
            columns.add(peer.getStockCode());
        }
        sb.append(period).append('\n');
        header(sb, names);
        // An item with no value in any column is left out, and missing cells show "-".
        for (FiRptItem item : items) {
            List<String> cells = new ArrayList<>();
            boolean any = false;
            for (String code : columns) {
                BigDecimal v = value(data, code, period, item.getNumber());
                any |= v != null;
                cells.add(v == null ? "-" : format(v, item.getUnit()));
            }
            if (any) {
                row(sb, item.getName(), cells);
            }
        }
        return sb.toString();
    }

    private String metricTable(String stockCode, List<String> periods, List<FiRptItem> items, boolean single) {
        if (items.isEmpty()) {
            return "";
        }
        Map<String, Map<String, Map<String, String>>> data = fiQuotaOpenService.getGlobalQuotaData(
                Collections.singletonList(stockCode), periods, items, single);
        StringBuilder rows = new StringBuilder();
        for (FiRptItem item : items) {
            List<String> cells = new ArrayList<>();
            boolean any = false;
            for (String period : periods) {
                BigDecimal v = value(data, stockCode, period, item.getNumber());
                any |= v != null;
                cells.add(v == null ? "-" : format(v, item.getUnit()));
            }
            if (any) {
                row(rows, item.getName(), cells);
            }
        }
        // If every item was left out, "" is returned instead of a bare header.
        if (rows.length() == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        if (single) {
            sb.append("（单季度数据）\n");
        }
        header(sb, periods);
        return sb.append(rows).toString();
    }

    private static void header(StringBuilder sb, List<String> columns) {
        // For columns [A, B] this writes "|指标|A|B|" and then "|---|---|---|".
        sb.append("|指标|").append(String.join("|", columns)).append("|\n|---|");
        columns.forEach(c -> sb.append("---|"));
        sb.append('\n');
    }

    private static void row(StringBuilder sb, String name, List<String> cells) {
        sb.append('|').append(name).append('|').append(String.join("|", cells)).append("|\n");
    }

    private static BigDecimal value(Map<String, Map<String, Map<String, String>>> data, String stockCode, String period, String number) {
        String text = data.getOrDefault(stockCode, Collections.emptyMap()).getOrDefault(period, Collections.emptyMap()).get(number);
        return text == null ? null : new BigDecimal(text);
    }

    /**
     * Amounts in 元 are shown in 亿元 or 万元; other values with two decimals and their unit.
     */
    private static String format(BigDecimal value, String unit) {
        String u = unit == null ? "" : unit.trim();
        if ("元".equals(u)) {
            // Examples: 250000000 元 becomes 2.50亿元, 56789 元 becomes 5.68万元, and 1234.5 元 becomes
            // 1234.50元. With unit %, 12.345 becomes 12.35%. The thresholds use the absolute value,
            // so negative amounts scale the same way.
            if (value.abs().compareTo(HUNDRED_MILLION) >= 0) {
                return value.divide(HUNDRED_MILLION, 2, RoundingMode.HALF_UP).toPlainString() + "亿元";
            }
            if (value.abs().compareTo(TEN_THOUSAND) >= 0) {
                return value.divide(TEN_THOUSAND, 2, RoundingMode.HALF_UP).toPlainString() + "万元";
            }
        }
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString() + u;
    }

    private static int yearCount(TaskFlowTypeEnum flowType) {
        // An annual flow compares three years, and any other or null flow compares two.
        return flowType != null && flowType.getPeriodType() == FiPeriodTypeEnum.ANNUAL ? 3 : 2;
    }

    private static List<String> sameDateOfYears(LocalDate reportDate, int years) {
        List<String> periods = new ArrayList<>();
        for (int i = 0; i < years; i++) {
            // Each year is moved to the end of its month, so 2024-02-29 one year back gives
            // 2023-02-28. For 2024-12-31 with three years the periods are 2024-12-31, 2023-12-31
            // and 2022-12-31.
            periods.add(YearMonth.from(reportDate.minusYears(i)).atEndOfMonth().toString());
        }
        return periods;
    }

    private static List<String> quarterEnds(LocalDate reportDate) {
        List<String> periods = new ArrayList<>();
        for (int i = 0; i < SINGLE_QUARTER_COLUMNS; i++) {
            // Moving to the month end corrects shortened days: 2024-06-30 minus three months is
            // 2024-03-30, which becomes 2024-03-31.
            periods.add(YearMonth.from(reportDate.minusMonths(3L * i)).atEndOfMonth().toString());
        }
        return periods;
    }
}
