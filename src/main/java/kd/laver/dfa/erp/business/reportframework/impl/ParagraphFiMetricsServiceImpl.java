/*
 * Builds a section's metric data from two ERP tables. It derives the report dates from the
 * periods, loads the configured metrics of the report organisation and its peers, and groups the
 * rows by company, date and metric. It emits one entry per company that has rows, the current
 * company first and then the peers. When an industry is configured it adds that industry's mean
 * and median for the same dates and metrics. The class keeps no state; a thread-local trace text
 * only prefixes log lines.
 */
package kd.laver.dfa.erp.business.reportframework.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.laver.dfa.common.threads.ThreadLocalHolders;
import kd.laver.dfa.erp.business.reportframework.ParagraphFiMetricsService;
import kd.laver.dfa.erp.business.reportframework.entity.FrameworkMetricConfig;
import kd.laver.dfa.erp.common.dto.ParagraphMetricsResultDTO;
import kd.laver.dfa.erp.common.dto.ReportWritingParam;
import kd.laver.dfa.erp.common.enums.ReportItemGetDataCycle;
import kd.laver.dfa.is.report.enums.FiCompanyTypeEnum;
import kd.laver.dfa.is.report.pojo.model.quota.FiCompanyQuotaValue;
import kd.laver.dfa.is.report.pojo.model.quota.FiQuotaDetailsValue;
import kd.laver.dfa.is.report.pojo.model.quota.FiReportValue;
import kd.laver.dfa.persondfa.adapter.dto.IndustryStatisticsDTO;

import org.apache.commons.lang3.StringUtils;

/**
 * Metrics of the ERP data source, read from
 * dfa_erp_metric_value(companynumber, companyname, reportdate, metricnumber, metricname, value, unit):
 * one metric of one company at one report date, and
 * dfa_erp_industry_stat(industrycode, industryname, reportdate, metriccode, mean, median):
 * one metric's industry statistics at one report date.
 * reportdate is the last day of a report period, "yyyy-MM-dd". The report organisation number is
 * the current company's companynumber.
 */
public class ParagraphFiMetricsServiceImpl implements ParagraphFiMetricsService {

    private static final Log log = LogFactory.getLog(ParagraphFiMetricsServiceImpl.class);

    private static final String METRIC_ENTITY = "dfa_erp_metric_value";

    /**
     * Every field read from a metric row below must be listed here to be loaded.
     */
    private static final String METRIC_FIELDS = "companynumber,companyname,reportdate,metricnumber,metricname,value,unit";

    private static final String INDUSTRY_ENTITY = "dfa_erp_industry_stat";

    private static final String INDUSTRY_FIELDS = "industrycode,industryname,reportdate,metriccode,mean,median";

    @Override
    public ParagraphMetricsResultDTO queryParagraphData(FrameworkMetricConfig config, ReportWritingParam param) {
        // Trace prefix taken from the current thread for log lines; empty when unset.
        String trace = StringUtils.defaultString(ThreadLocalHolders.ERP_DATA_QUERY_METRIC_TRACE.get());
        ParagraphMetricsResultDTO result = new ParagraphMetricsResultDTO();
        // Without metrics nothing is queried, and an empty result is returned rather than null.
        if (config == null || !config.hasConfigured()) {
            return result;
        }
        if (StringUtils.isBlank(param.getAcctOrgNumber())) {
            throw new KDBizException("报告未设置核算组织");
        }
        ReportItemGetDataCycle cycle = param.getReportPeriodType();
        // Each period maps to its end date for the period type. The LinkedHashSet drops repeats
        // but keeps period order, so two periods with the same end date give one date.
        List<String> reportDates = new ArrayList<>(new LinkedHashSet<>(
                param.reportPeriods().stream().map(cycle::endDate).toList()));
        // Blank numbers are dropped and the rest are trimmed and de-duplicated, so " a1 " and "a1"
        // are queried once.
        List<String> metrics = config.getMetricNumbers().stream().filter(StringUtils::isNotBlank).map(String::trim).distinct().toList();

        // Current company first, then the peers in configured order.
        Map<String, FiCompanyTypeEnum> companies = new LinkedHashMap<>();
        // Peers are added with putIfAbsent, so a peer number equal to the organisation keeps
        // CURR_COMPANY, and a repeated peer is listed once.
        companies.put(param.getAcctOrgNumber(), FiCompanyTypeEnum.CURR_COMPANY);
        if (config.getPeerCompanyNumbers() != null) {
            config.getPeerCompanyNumbers().stream().filter(StringUtils::isNotBlank).map(String::trim)
                    .forEach(c -> companies.putIfAbsent(c, FiCompanyTypeEnum.PEER_COMPANY));
        }

        // The query filters by company and metric only; rows of other dates are discarded in
        // memory below.
        DynamicObject[] rows = BusinessDataServiceHelper.load(METRIC_ENTITY, METRIC_FIELDS, new QFilter[]{
                new QFilter("companynumber", "in", new ArrayList<>(companies.keySet())),
                new QFilter("metricnumber", "in", metrics)});
        // company -> report date -> metric -> row
        Map<String, Map<String, Map<String, DynamicObject>>> values = new HashMap<>();
        Set<String> dates = new LinkedHashSet<>(reportDates);
        for (DynamicObject row : rows) {
            String date = dateText(row.getString("reportdate"));
            if (!dates.contains(date)) {
                continue;
            }
            // If two rows share company, date and metric, the later one in load order wins.
            values.computeIfAbsent(row.getString("companynumber"), k -> new HashMap<>())
                    .computeIfAbsent(date, k -> new HashMap<>())
                    .put(row.getString("metricnumber"), row);
        }

        // Companies without any matching row are left out of the result instead of appearing
        // empty.
        for (Map.Entry<String, FiCompanyTypeEnum> company : companies.entrySet()) {
            Map<String, Map<String, DynamicObject>> byDate = values.get(company.getKey());
            if (byDate == null) {
                log.info("{}company {} has no metric values", trace, company.getKey());
                continue;
            }
            FiCompanyQuotaValue quotaValue = new FiCompanyQuotaValue();
            quotaValue.setCompanyType(company.getValue());
            String companyName = null;
            // Dates follow period order. A date with no rows for this company adds no entry, so a
            // company may have fewer entries than periods.
            for (String date : reportDates) {
                Map<String, DynamicObject> byMetric = byDate.get(date);
                if (byMetric == null) {
                    continue;
                }
                List<FiQuotaDetailsValue> details = new ArrayList<>();
                for (String metric : metrics) {
                    DynamicObject row = byMetric.get(metric);
                    if (row == null) {
                        continue;
                    }
                    // The company name is the first non-blank name met, scanning dates and then
                    // metrics in configured order.
                    if (companyName == null && StringUtils.isNotBlank(row.getString("companyname"))) {
                        companyName = row.getString("companyname");
                    }
                    // The metric name falls back to its number, and a blank value becomes null
                    // instead of zero.
                    details.add(new FiQuotaDetailsValue(
                            StringUtils.defaultIfBlank(row.getString("metricname"), metric),
                            StringUtils.isBlank(row.getString("value")) ? null : row.getBigDecimal("value"),
                            row.getString("unit")));
                }
                quotaValue.getData().add(new FiReportValue(date, details));
            }
            // Only the current company falls back to the organisation name from the parameter; any
            // company still without a name shows its number.
            if (companyName == null && company.getValue() == FiCompanyTypeEnum.CURR_COMPANY) {
                companyName = param.getAcctOrgName();
            }
            quotaValue.setCompanyName(companyName == null ? company.getKey() : companyName);
            result.getMetricsDataList().add(quotaValue);
        }

        if (StringUtils.isNotBlank(config.getIndustryCode())) {
            // Uses the de-duplicated date set and the trimmed metrics, so industry rows match the
            // same dates as company rows.
            result.setIndustryAverage(queryIndustry(config.getIndustryCode().trim(), dates, metrics));
        }
        log.info("{}metric query done: {} companies, {} industry statistics", trace,
                result.getMetricsDataList().size(), result.getIndustryAverage().size());
        return result;
    }

    /**
     * Loads one industry's rows for the metrics and keeps, in load order, those at a report date
     * whose mean and median are both non-blank. Duplicates are not merged.
     */
    private List<IndustryStatisticsDTO> queryIndustry(String industryCode, Set<String> dates, List<String> metrics) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(INDUSTRY_ENTITY, INDUSTRY_FIELDS, new QFilter[]{
                new QFilter("industrycode", "=", industryCode),
                new QFilter("metriccode", "in", metrics)});
        List<IndustryStatisticsDTO> list = new ArrayList<>();
        for (DynamicObject row : rows) {
            String date = dateText(row.getString("reportdate"));
            // Both statistics are needed to show a row.
            if (!dates.contains(date) || StringUtils.isBlank(row.getString("mean")) || StringUtils.isBlank(row.getString("median"))) {
                continue;
            }
            IndustryStatisticsDTO dto = new IndustryStatisticsDTO();
            dto.setReportDate(date);
            dto.setIndustryCode(row.getString("industrycode"));
            dto.setIndustryName(row.getString("industryname"));
            dto.setMetricCode(row.getString("metriccode"));
            dto.setMean(row.getBigDecimal("mean"));
            dto.setMedian(row.getBigDecimal("median"));
            list.add(dto);
        }
        return list;
    }

    /**
     * The "yyyy-MM-dd" part of a stored date.
     */
    private static String dateText(String value) {
        // Null becomes empty text, so callers can look it up without a null check.
        if (value == null) {
            return "";
        }
        String text = value.trim();
        // Keeps the first ten characters, so a value with a time part after the date reduces to
        // the date alone. Shorter text is returned trimmed.
        return text.length() > 10 ? text.substring(0, 10) : text;
    }
}
