/*
 * Loads every GL balance row of one account table and accounting organisation and indexes the rows
 * by account and running month. It then rolls them up into one BalanceResp per month range and
 * account. queryParagraphData turns the report periods into a month span through the period cycle,
 * and monthRanges adds the comparison ranges. toBalance aggregates the months found inside each
 * range. monthIndex reads stored periods both when indexing and when sorting, and periodNumber
 * turns range bounds back into "yyyyMM".
 */
package kd.laver.dfa.erp.business.reportframework.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.laver.dfa.erp.business.reportframework.ParagraphGLAcctBalanceService;
import kd.laver.dfa.erp.business.reportframework.entity.FrameworkGLAcctBalanceTableConfig;
import kd.laver.dfa.erp.common.dto.ReportWritingParam;
import kd.laver.dfa.erp.common.enums.ReportItemGetDataCycle;
import kd.laver.dfa.erp.is.datasourceintegrate.dto.BalanceResp;

import org.apache.commons.lang3.StringUtils;

/**
 * GL account balances of the ERP data source, read from
 * dfa_erp_gl_balance(accttablenumber, orgnumber, period, accountnumber, accountname, beginbalance,
 * debit, credit, yeardebit, yearcredit, endbalance): one account in one month, period "yyyyMM",
 * amounts in yuan, yeardebit/yearcredit accumulated from the start of the year.
 * The report periods give a month range; a range balance takes the opening balance of its first
 * month, the sums of debit and credit, and the closing and year-to-date amounts of its last month.
 */
public class ParagraphGLAcctBalanceServiceImpl implements ParagraphGLAcctBalanceService {

    private static final Log log = LogFactory.getLog(ParagraphGLAcctBalanceServiceImpl.class);

    private static final String ENTITY = "dfa_erp_gl_balance";

    /**
     * Every property read from a loaded row below is listed here, so a newly read column must be
     * added to this list.
     */
    private static final String FIELDS = "accttablenumber,orgnumber,period,accountnumber,accountname,beginbalance,debit,credit,yeardebit,yearcredit,endbalance";

    @Override
    public List<BalanceResp> queryParagraphData(FrameworkGLAcctBalanceTableConfig config, ReportWritingParam param) {
        List<BalanceResp> result = new ArrayList<>();
        // A missing or unconfigured config returns an empty list before the organisation or
        // periods are checked.
        if (config == null || !config.hasConfigured()) {
            return result;
        }
        // A blank accounting organisation raises a KDBizException, because the load below filters
        // on it.
        if (StringUtils.isBlank(param.getAcctOrgNumber())) {
            throw new KDBizException("报告未设置核算组织");
        }
        // reportPeriods throws when the cycle or both bounds are unset, and it returns at least
        // one period in time order, so the first and last elements are the span bounds.
        List<String> periods = param.reportPeriods();
        ReportItemGetDataCycle cycle = param.getReportPeriodType();
        // Example: QUARTER periods "2024-2".."2024-3" give start 24291 (April 2024) and end 24296
        // (September 2024).
        int start = cycle.firstMonthIndex(periods.get(0));
        int end = cycle.lastMonthIndex(periods.get(periods.size() - 1));
        List<int[]> ranges = monthRanges(config, start, end);

        // Only table and organisation are filtered here; all periods come back and are narrowed
        // per range in memory.
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, FIELDS, new QFilter[]{
                new QFilter("accttablenumber", "=", config.getAcctTableNumber()),
                new QFilter("orgnumber", "=", param.getAcctOrgNumber())});
        // account number -> month -> row
        Map<String, TreeMap<Integer, DynamicObject>> byAccount = new TreeMap<>();
        // When two rows share an account and month, the later row replaces the earlier one.
        for (DynamicObject row : rows) {
            String account = row.getString("accountnumber");
            Integer month = monthIndex(row.getString("period"));
            // Rows without an account number or with an unreadable period are dropped, so every
            // indexed row has a valid month.
            if (account == null || month == null) {
                continue;
            }
            byAccount.computeIfAbsent(account, k -> new TreeMap<>()).put(month, row);
        }

        // A LinkedHashSet keeps the first-seen order across views and drops duplicates; a view
        // without account numbers adds every loaded account in sorted order.
        Set<String> accounts = new LinkedHashSet<>();
        for (FrameworkGLAcctBalanceTableConfig.AccountViewConfig view : config.getAccountViewConfigList()) {
            if (view.getAccountNumbers() == null || view.getAccountNumbers().isEmpty()) {
                accounts.addAll(byAccount.keySet());
            } else {
                view.getAccountNumbers().stream().filter(StringUtils::isNotBlank).map(String::trim).forEach(accounts::add);
            }
        }

        // Results come range by range with the report range first, then account by account within
        // each range.
        for (int[] range : ranges) {
            for (String account : accounts) {
                TreeMap<Integer, DynamicObject> months = byAccount.get(account);
                // A configured account with no loaded rows yields no balance.
                if (months == null) {
                    continue;
                }
                // Both bounds are inclusive, so a range with no stored month produces no balance
                // for that account.
                Map<Integer, DynamicObject> inRange = months.subMap(range[0], true, range[1], true);
                if (inRange.isEmpty()) {
                    continue;
                }
                // The values are copied into a new list because toBalance sorts the list it
                // receives.
                result.add(toBalance(account, range, new ArrayList<>(inRange.values())));
            }
        }
        log.info("GL balances of table {} org {}: {} ranges, {} accounts, {} balances",
                config.getAcctTableNumber(), param.getAcctOrgNumber(), ranges.size(), accounts.size(), result.size());
        return result;
    }

    /**
     * The report range, then popPeriodNum ranges of the same length right before it, then the
     * same range in each of the yoyPeriodNum previous years; repeated ranges appear once.
     */
    private static List<int[]> monthRanges(FrameworkGLAcctBalanceTableConfig config, int start, int end) {
        // Example: 24291..24296 gives length 6; one pop period adds 24285..24290 and one yoy
        // period adds 24279..24284. For a 12-month range, pop 1 and yoy 1 are the same range and
        // are kept once.
        int length = end - start + 1;
        List<int[]> ranges = new ArrayList<>();
        ranges.add(new int[]{start, end});
        // Pop ranges are added before yoy ranges, so a duplicate keeps its pop position.
        if (config.isPopSelected()) {
            for (int k = 1; k <= config.getPopPeriodNum(); k++) {
                addRange(ranges, start - k * length, end - k * length);
            }
        }
        if (config.isYoySelected()) {
            for (int k = 1; k <= config.getYoyPeriodNum(); k++) {
                addRange(ranges, start - 12 * k, end - 12 * k);
            }
        }
        return ranges;
    }

    /**
     * Bounds are compared element by element because int arrays have no value equality, so
     * List.contains would never match.
     */
    private static void addRange(List<int[]> ranges, int start, int end) {
        for (int[] range : ranges) {
            if (range[0] == start && range[1] == end) {
                return;
            }
        }
        ranges.add(new int[]{start, end});
    }

    /**
     * The caller passes only non-empty lists, so the first and last rows always exist.
     */
    private static BalanceResp toBalance(String account, int[] range, List<DynamicObject> monthRows) {
        // No row here has a null month index, because rows with unreadable periods were dropped
        // when indexing.
        monthRows.sort(Comparator.comparing(r -> monthIndex(r.getString("period"))));
        DynamicObject first = monthRows.get(0);
        DynamicObject last = monthRows.get(monthRows.size() - 1);
        BigDecimal debit = BigDecimal.ZERO;
        BigDecimal credit = BigDecimal.ZERO;
        String accountName = null;
        // The account name ends up as the last non-blank name in month order and falls back to the
        // account number.
        for (DynamicObject row : monthRows) {
            debit = debit.add(row.getBigDecimal("debit"));
            credit = credit.add(row.getBigDecimal("credit"));
            if (StringUtils.isNotBlank(row.getString("accountname"))) {
                accountName = row.getString("accountname");
            }
        }
        BalanceResp balance = new BalanceResp();
        balance.setAccountNumber(account);
        balance.setAccountName(accountName == null ? account : accountName);
        // The period numbers are the range bounds, not the first and last months found; e.g. if
        // only May to September exist in 24291..24296, the start is still "202404".
        balance.setStartPeriodNumber(periodNumber(range[0]));
        balance.setEndPeriodNumber(periodNumber(range[1]));
        // The opening balance comes from the earliest month found; the year-to-date and closing
        // amounts come from the latest.
        balance.setBeginBalance(first.getBigDecimal("beginbalance"));
        balance.setDebitAmount(debit);
        balance.setCreditAmount(credit);
        balance.setYearDebitAmount(last.getBigDecimal("yeardebit"));
        balance.setYearCreditAmount(last.getBigDecimal("yearcredit"));
        balance.setEndBalance(last.getBigDecimal("endbalance"));
        return balance;
    }

    /**
     * Running month number (year * 12 + month - 1) of "yyyyMM" or "yyyy-MM"; null when unreadable.
     */
    private static Integer monthIndex(String period) {
        if (StringUtils.isBlank(period)) {
            return null;
        }
        try {
            // Example: "2024-07" and "202407" both give year 2024 and month 7, so index 24288 + 7
            // - 1 = 24294.
            String text = period.trim();
            int year;
            int month;
            if (text.contains("-")) {
                String[] parts = text.split("-");
                year = Integer.parseInt(parts[0]);
                month = Integer.parseInt(parts[1]);
            } else {
                year = Integer.parseInt(text.substring(0, 4));
                month = Integer.parseInt(text.substring(4));
            }
            // A month outside 1..12 returns null, like an unparsable string.
            return month < 1 || month > 12 ? null : year * 12 + month - 1;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String periodNumber(int monthIndex) {
        // Example: 24291 / 12 = 2024 and 24291 % 12 + 1 = 4, so the result is "202404".
        return String.format("%04d%02d", monthIndex / 12, monthIndex % 12 + 1);
    }
}
