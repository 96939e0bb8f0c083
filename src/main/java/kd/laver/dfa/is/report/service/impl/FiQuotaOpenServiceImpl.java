/*
 * Answers fiscal questions per stock code from the listed company service and reads metric values
 * into nested maps. getIsNatureYear builds on getAccountingDate, while getRecordingCurrency does
 * its own lookup. getGlobalQuotaData maps each asked code to its stored form. It then queries all
 * codes, periods and numbers at once and copies each row to every asked code that maps to the
 * row's stored code. The only state is the listed company service reference.
 */
package kd.laver.dfa.is.report.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.laver.dfa.common.utils.StockCodeUtils;
import kd.laver.dfa.is.fin.data.entity.IpoCompanyInfo;
import kd.laver.dfa.is.fin.data.service.ListedCompanyService;
import kd.laver.dfa.is.fin.data.service.impl.ListedCompanyServiceImpl;
import kd.laver.dfa.is.report.pojo.model.item.FiRptItem;
import kd.laver.dfa.is.report.service.FiQuotaOpenService;

/**
 * Reads metric values from entity dfa_stock_metric_value, one row per stock, period and metric:
 * stockcode, period ("yyyy-MM-dd" report date), number (metric number of global_stock_metric),
 * value (value of the whole report period, e.g. year to date), qvalue (value of that quarter
 * alone; may be empty). Fiscal data comes from the listed company data. Stateless.
 */
public class FiQuotaOpenServiceImpl implements FiQuotaOpenService {

    private static final Log log = LogFactory.getLog(FiQuotaOpenServiceImpl.class);

    public static final String ENTITY = "dfa_stock_metric_value";
    private static final String NATURE_YEAR_END = "1231";

    /**
     * Each fiscal call does a fresh lookup through this service; nothing is cached here.
     */
    private final ListedCompanyService listedCompanyService = new ListedCompanyServiceImpl();

    @Override
    public String getAccountingDate(String stockCode) {
        IpoCompanyInfo info = company(stockCode);
        String date = info == null ? null : info.getAccountingDate();
        // A missing company or a blank date gives "1231"; other values are trimmed, e.g. " 0331 "
        // becomes "0331".
        return date == null || date.isBlank() ? NATURE_YEAR_END : date.trim();
    }

    @Override
    public boolean getIsNatureYear(String stockCode) {
        // True only for "1231", which includes unknown companies through the default; "0331" gives
        // false.
        return NATURE_YEAR_END.equals(getAccountingDate(stockCode));
    }

    @Override
    public String getRecordingCurrency(String stockCode) {
        IpoCompanyInfo info = company(stockCode);
        return info == null || info.getCurrency() == null ? "" : info.getCurrency();
    }

    @Override
    public Map<String, Map<String, Map<String, String>>> getGlobalQuotaData(List<String> stockCodes, List<String> periods, List<FiRptItem> items) {
        // Whole-period values, i.e. the value column rather than qvalue.
        return getGlobalQuotaData(stockCodes, periods, items, false);
    }

    @Override
    public Map<String, Map<String, Map<String, String>>> getGlobalQuotaData(List<String> stockCodes, List<String> periods,
                                                                            List<FiRptItem> items, boolean singleQuarter) {
        Map<String, Map<String, Map<String, String>>> result = new HashMap<>();
        // stored code -> the codes as asked for, which key the result
        Map<String, List<String>> askedCodes = new HashMap<>();
        // Null codes are skipped. Every asked spelling is kept, so two codes that convert to the
        // same stored code each get their own copy of the rows.
        for (String code : nonNull(stockCodes)) {
            askedCodes.computeIfAbsent(StockCodeUtils.reverseHkStockCodeConvert(code), k -> new ArrayList<>()).add(code);
        }
        List<String> periodList = nonNull(periods);
        // Items whose number is null are dropped along with null items.
        List<String> numbers = items == null ? Collections.emptyList()
                : items.stream().filter(Objects::nonNull).map(FiRptItem::getNumber).filter(Objects::nonNull).collect(Collectors.toList());
        // With any input empty, an empty map is returned and no query runs, so no "in" filter is
        // built from an empty list.
        if (askedCodes.isEmpty() || periodList.isEmpty() || numbers.isEmpty()) {
            return result;
        }
        QFilter[] filters = {new QFilter("stockcode", "in", new ArrayList<>(askedCodes.keySet())),
                new QFilter("period", "in", periodList), new QFilter("number", "in", numbers)};
        // Both columns are always selected; singleQuarter only decides which one is read.
        String field = singleQuarter ? "qvalue" : "value";
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "stockcode,period,number,value,qvalue", filters)) {
            // Empty or non-numeric values become null and the row is skipped, so missing values
            // are absent from the map rather than mapped to null.
            String value = plain(row.getString(field));
            // Guards rows whose stored code was not asked for.
            List<String> keys = askedCodes.get(row.getString("stockcode"));
            if (value == null || keys == null) {
                continue;
            }
            // A later row for the same stock, period and number replaces the earlier value.
            for (String key : keys) {
                result.computeIfAbsent(key, k -> new HashMap<>())
                        .computeIfAbsent(row.getString("period"), k -> new HashMap<>())
                        .put(row.getString("number"), value);
            }
        }
        return result;
    }

    /**
     * A null code gives null, so callers fall back to the "1231" and "" defaults; only the first
     * match is used.
     */
    private IpoCompanyInfo company(String stockCode) {
        if (stockCode == null) {
            return null;
        }
        List<IpoCompanyInfo> infos = listedCompanyService.getCompanyInfoByStockCodes(Collections.singletonList(stockCode));
        return infos.isEmpty() ? null : infos.get(0);
    }

    private static List<String> nonNull(List<String> values) {
        return values == null ? Collections.emptyList() : values.stream().filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * The value as plain decimal text, or null when it is empty or not a number.
     */
    private static String plain(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            // For example, "1.5E+3" gives "1500" and " 12.30 " gives "12.30"; the scale is kept.
            return new BigDecimal(value.trim()).toPlainString();
        } catch (NumberFormatException e) {
            log.warn("metric value is not a number: {}", value);
            return null;
        }
    }
}
