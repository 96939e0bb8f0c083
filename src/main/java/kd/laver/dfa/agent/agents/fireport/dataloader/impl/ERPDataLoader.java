/*
 * Turns each paragraph datasource into DataEnv entries, each pairing a pipe-delimited text table
 * with a short summary of where that table came from. Loading is eager: the constructor walks
 * every datasource and queries the account balance, report table and financial metric services in
 * that order. Results go into one shared list that allDataEnvs hands out. Each converter catches
 * its own exceptions and returns an empty list, so a failing source drops only its own tables.
 * Report amounts are rescaled to ten-thousands, and period strings become readable year, quarter,
 * half-year or month labels based on the request's report period type.
 */
package kd.laver.dfa.agent.agents.fireport.dataloader.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.laver.dfa.agent.agents.fireport.dataloader.DataEnv;
import kd.laver.dfa.agent.agents.fireport.dataloader.DataLoader;
import kd.laver.dfa.common.enums.StandardRptItemDataType;
import kd.laver.dfa.common.threads.ThreadLocalHolders;
import kd.laver.dfa.common.utils.JsonUtils;
import kd.laver.dfa.erp.business.reportframework.ParagraphFiMetricsService;
import kd.laver.dfa.erp.business.reportframework.ParagraphGLAcctBalanceService;
import kd.laver.dfa.erp.business.reportframework.ParagraphReportTableService;
import kd.laver.dfa.erp.business.reportframework.entity.FrameworkConverter;
import kd.laver.dfa.erp.business.reportframework.entity.FrameworkGLAcctBalanceTableConfig;
import kd.laver.dfa.erp.business.reportframework.entity.FrameworkReportTableConfig;
import kd.laver.dfa.erp.business.reportframework.entity.ParagraphDatasource;
import kd.laver.dfa.erp.business.reportframework.impl.ParagraphFiMetricsServiceImpl;
import kd.laver.dfa.erp.business.reportframework.impl.ParagraphGLAcctBalanceServiceImpl;
import kd.laver.dfa.erp.business.reportframework.impl.ParagraphReportTableServiceImpl;
import kd.laver.dfa.erp.common.dto.FiRptItemDataDTOWrapper;
import kd.laver.dfa.erp.common.dto.FiStdRptItemDataDTOWrapper;
import kd.laver.dfa.erp.common.dto.ParagraphMetricsResultDTO;
import kd.laver.dfa.erp.common.dto.ReportWritingParam;
import kd.laver.dfa.erp.common.enums.AmountTypeEnum;
import kd.laver.dfa.erp.common.enums.ReportItemGetDataCycle;
import kd.laver.dfa.erp.is.datasourceintegrate.dto.BalanceResp;
import kd.laver.dfa.erp.is.datasourceintegrate.dto.RptItemDataTypeResp;
import kd.laver.dfa.is.report.enums.FiCompanyTypeEnum;
import kd.laver.dfa.is.report.pojo.dto.AAGResultDTO;
import kd.laver.dfa.is.report.pojo.dto.PeriodReportItemResultDTO;
import kd.laver.dfa.is.report.pojo.model.quota.FiCompanyQuotaValue;
import kd.laver.dfa.is.report.pojo.model.quota.FiQuotaDetailsValue;
import kd.laver.dfa.is.report.pojo.model.quota.FiReportValue;
import kd.laver.dfa.persondfa.adapter.dto.IndustryStatisticsDTO;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * ERP数据加载器
 */
public class ERPDataLoader implements DataLoader {

    private static final Log log = LogFactory.getLog(ERPDataLoader.class);

    /**
     * One service instance per loader; each converter method calls exactly one of these three.
     */
    private final ParagraphReportTableService paragraphReportTableService = new ParagraphReportTableServiceImpl();

    private final ParagraphFiMetricsService paragraphFiMetricsService = new ParagraphFiMetricsServiceImpl();

    private final ParagraphGLAcctBalanceService paragraphGLAcctBalanceService = new ParagraphGLAcctBalanceServiceImpl();

    /**
     * Read by every converter and by both period formatters during loading.
     */
    private final ReportWritingParam reportWritingParam;

    /**
     * Holds the tables of all datasources in load order; filled only during construction.
     */
    private final List<DataEnv> dataEnvs = new LinkedList<>();

    /**
     * Built from the paragraph name and put in front of log lines so output from different
     * paragraphs can be told apart; the metric trace id also embeds it.
     */
    private final String logPrefix;

    /**
     * Maps report item data type numbers to column titles. Both the zero-padded and the bare form
     * of each code are keys, so "002" and "2" give the same period-end title.
     */
    private static final Map<String, String> TYPE_HEADER_MAP = new HashMap<>();

    static {
        TYPE_HEADER_MAP.put("002", "期末数(万元)");
        TYPE_HEADER_MAP.put("2", "期末数(万元)");
        TYPE_HEADER_MAP.put("001", "年初数(万元)");
        TYPE_HEADER_MAP.put("1", "年初数(万元)");
        TYPE_HEADER_MAP.put("003", "本期发生(万元)");
        TYPE_HEADER_MAP.put("3", "本期发生(万元)");
        TYPE_HEADER_MAP.put("004", "本年累计数(万元)");
        TYPE_HEADER_MAP.put("4", "本年累计数(万元)");
    }

    public ERPDataLoader(List<ParagraphDatasource> datasourceList,
                         ReportWritingParam param,
                         FrameworkConverter.Paragraph paragraph) {

        this.logPrefix = String.format("ERPDataLoader_INFO_[%s]. ", paragraph.getParagraphName());
        // The full request, datasource list and paragraph are serialized into the log on every
        // construction.
        log.info("{} start. param:\n{}\n, datasourceList:\n{}\n, paragraph:\n{}",
                logPrefix,
                JsonUtils.serializeObject(param),
                JsonUtils.serializeObject(datasourceList),
                JsonUtils.serializeObject(paragraph)
        );
        // Must be assigned before initialize runs, because the converters and revertPeriod read it
        // while loading.
        this.reportWritingParam = param;
        initialize(datasourceList);
    }

    private void initialize(List<ParagraphDatasource> datasourceList) {
        // 将每一个数据源转化为dataEnv
        for (ParagraphDatasource datasource : datasourceList) {

            // Per datasource the order is balance tables, then report tables, then metrics, and
            // the final list keeps that order. Each converter returns a list rather than null even
            // on failure, so addAll always gets a list.
            dataEnvs.addAll(convertBalanceDataTypeDataEnv(datasource));
            dataEnvs.addAll(convertReportTableDataTypeDataEnv(datasource));
            dataEnvs.addAll(convertMetricsDataTypeDataEnv(datasource));
        }
        // An empty result is only logged; the loader is still built and allDataEnvs returns the
        // empty list.
        if (CollectionUtils.isEmpty(this.dataEnvs)) {
            log.warn("{} error章节无数据", logPrefix);
        }

        log.info("{} 章节数据查询结果. {}", logPrefix, JsonUtils.serializeObject(this.dataEnvs));
    }

    @Override
    public List<DataEnv> allDataEnvs() {
        // Returns the internal list itself, not a copy, so changes a caller makes show up in this
        // loader.
        return this.dataEnvs;
    }


    private List<DataEnv> convertReportTableDataTypeDataEnv(ParagraphDatasource datasource) {
        // Template-schema configs and standard-report configs are handled in two independent
        // branches that share this try. An exception in either branch discards every report table
        // this method built for the datasource.
        try {
            List<DataEnv> envs = new LinkedList<>();
            // A missing or unconfigured report table section returns an empty list without calling
            // the service.
            if (datasource.getReportTableConfig() == null || !datasource.getReportTableConfig().hasConfigured()) {
                log.info("convertReportTableDataTypeDataEnv：未配置财务报表数据源 提前返回");
                return envs;
            }
            FrameworkReportTableConfig reportTableConfig = datasource.getReportTableConfig();
            List<FrameworkReportTableConfig.TemplateSchemaConfig> templateSchemaConfigs = reportTableConfig.getTemplateSchemaConfigs();
            List<FrameworkReportTableConfig.StandardRptConfig> standardRptConfigs = reportTableConfig.getStandardRptConfigs();

            if (CollectionUtils.isNotEmpty(templateSchemaConfigs)) {
                //查询到报表三表数据
                List<FiRptItemDataDTOWrapper> responses = paragraphReportTableService.queryParagraphData(datasource.getReportTableConfig(), reportWritingParam);
                for (FiRptItemDataDTOWrapper response : responses) {

                    FrameworkReportTableConfig.TemplateSchemaConfig schemaConfig = response.getSchemaConfig();
                    // Responses with no item data, or with no accounting results, are skipped
                    // rather than producing empty tables.
                    if (response.getFiRptItemDataDTO() == null) {
                        continue;
                    }
                    if (response.getFiRptItemDataDTO().getAagResults().isEmpty()) {
                        continue;
                    }
                    //只取第一个核算结果
                    AAGResultDTO aggResult = response.getFiRptItemDataDTO().getAagResults().get(0);
                    // Only the first accounting result is read, and each of its reporting periods
                    // becomes a separate DataEnv.
                    for (PeriodReportItemResultDTO reportItem : aggResult.getPeriodReportItemResults()) {
                        //数据摘要
                        Map<String, Object> absMap = new LinkedHashMap<String , Object>() {{
                            // The summary keeps insertion order because it is a LinkedHashMap:
                            // table name, accounting system, organization, policy, then the
                            // readable period label.
                            put("数据表名", schemaConfig.getName());
                            put("核算体系", aggResult.getAccountingSystem().getName());
                            put("核算组织", aggResult.getAccountingOrganization().getName());
                            put("会计政策", aggResult.getAccountingPolicy().getName());
                            put("报告期", revertPeriod(reportItem.getPeriod()));
                        }};
                        String dataAbs = JsonUtils.serializeObject(absMap);

                        //预处理成来的数据，第一行是表头，第二行开始是数据
                        List<List<String>> dataList = new LinkedList<>();
                        // Column titles follow the order of the schema's configured item types;
                        // types missing from TYPE_HEADER_MAP get no column.
                        List<String> ItemDataTypeNumberList = schemaConfig
                                .getRptItemTypes()
                                .stream()
                                .map(RptItemDataTypeResp::getItemDataTypeNumber)
                                .collect(Collectors.toList());

                        dataList.add(buildHeader(ItemDataTypeNumberList));
                        //数值转换为万元
                        List<List<String>> uniqueReportItemData = dataHandler(reportItem.getReportItemResults());
                        // dataHandler has already rescaled every cell from the third column
                        // onward, leaving item code and name as they were.
                        dataList.addAll(uniqueReportItemData);
                        // Each row is rendered as |a|b|c| and rows are joined with newlines, so
                        // the header is the first line of dataContent.
                        String dataContent = dataList.stream().map(e -> "|" + String.join("|", e) + "|")
                                .collect(Collectors.joining("\n"));
                        envs.add(new DataEnv(dataContent, dataAbs));

                    }
                }
            }

            if (CollectionUtils.isNotEmpty(standardRptConfigs)) {
                List<FiStdRptItemDataDTOWrapper> responses = paragraphReportTableService.queryParagraphDataFromStdRpt(datasource.getReportTableConfig(), reportWritingParam);
                for (FiStdRptItemDataDTOWrapper response : responses) {
                    FrameworkReportTableConfig.StandardRptConfig standardRptConfig = response.getStandardRptConfig();
                    // A null or empty period list skips the whole response.
                    if (response.getPeriodReportItemResults() == null || response.getPeriodReportItemResults().isEmpty()) {
                        continue;
                    }
                    List<PeriodReportItemResultDTO> periodReportItemResults = response.getPeriodReportItemResults();
                    for (PeriodReportItemResultDTO reportItem : periodReportItemResults) {
                        // Here the accounting system, organization and policy names come from the
                        // request parameters, not from the response.
                        Map<String, Object> absMap = new LinkedHashMap<String , Object>() {{
                            put("数据表名", standardRptConfig.getName());
                            put("核算体系", reportWritingParam.getAcctSysName());
                            put("核算组织", reportWritingParam.getAcctOrgName());
                            put("会计政策", reportWritingParam.getAcctPolicyName());
                            put("报告期", revertPeriod(reportItem.getPeriod()));
                        }};
                        String dataAbs = JsonUtils.serializeObject(absMap);

                        List<List<String>> dataList = new LinkedList<>();
                        List<String> header = new ArrayList<>();
                        header.add("项目代码");
                        header.add("报表项目名称");
                        // After the fixed code and name columns, each configured type contributes
                        // the description of its StandardRptItemDataType constant.
                        header.addAll(standardRptConfig.getRptItemTypes()
                                        .stream()
                                        .map(stdCfg -> StandardRptItemDataType.valueOf(stdCfg).getDescription())
                                        .collect(Collectors.toList()));

                        dataList.add(header);
                        //数值转换为万元
                        List<List<String>> uniqueReportItemData = dataHandler(reportItem.getReportItemResults());
                        // Unlike the template branch, a period with no item rows is skipped, so no
                        // header-only table is added.
                        if (uniqueReportItemData.isEmpty()) {
                            continue;
                        }
                        dataList.addAll(uniqueReportItemData);

                        String dataContent = dataList.stream().map(e -> "|" + String.join("|", e) + "|")
                                .collect(Collectors.joining("\n"));
                        envs.add(new DataEnv(dataContent, dataAbs));
                    }
                }
            }

            log.info("{} query_success财务三表数据:{}", logPrefix, JsonUtils.serializeObject(envs));
            return envs;
        } catch (Exception e) {
            // The stack trace is logged and an empty list returned, so loading carries on with the
            // other source types.
            log.error("{} 章节取数ERROR_财务三表, e:{}", logPrefix, ExceptionUtils.getStackTrace(e));
            return new LinkedList<>();
        }
    }

    // 构建表头：项目代码、报表项目名称及各数据类型列
    public List<String> buildHeader(List<String> itemDataTypeNumberList) {
        // Always starts with the code and name columns and drops unknown type numbers; for
        // example, types "002", "9", "1" give code, name, period-end, year-start.
        List<String> header = new ArrayList<>(16);
        header.add("项目代码");
        header.add("报表项目名称");
        for (String type : itemDataTypeNumberList) {
            String headerName = TYPE_HEADER_MAP.get(type);
            if (headerName == null) {
                continue;
            }
            header.add(headerName);
        }
        return header;
    }

    /**
     * @param uniqueReportItemData uniqueReportItemData
     * @return List<List < String>>
     * @description: 将每行第三列起的数值转换为万元
     */
    private List<List<String>> dataHandler(List<List<String>> uniqueReportItemData) {
        // Rows are changed in place and the same row objects go into the result, so the caller's
        // item data is rescaled too. Each row must therefore support set.
        List<List<String>> result = new LinkedList<>();
        for (List<String> rowData : uniqueReportItemData) {
            // Starts at index 2 because the first two cells hold the item code and the item name.
            for (int i = 2; i < rowData.size(); i++) {
                rowData.set(i, optimizeDecimal(rowData.get(i)));
            }
            result.add(rowData);
        }
        return result;
    }

    /**
     * @param decimalStr
     * @return String
     * @description: 转换为万元时只保留4位小数，然后移除末尾零
     */
    public static String optimizeDecimal(String decimalStr) {
        // Divides by 10000 to four decimals with HALF_UP, then strips trailing zeros. For example,
        // "1500000" gives 150.0000 and then "150", "123456789" gives "12345.6789", and "0.4"
        // rounds to zero and prints "0". Text that is not a number, and null, are returned
        // unchanged through the catch.
        try {
            // 转换为万元
            BigDecimal bd = new BigDecimal(decimalStr).divide(BigDecimal.valueOf(10000), 4, RoundingMode.HALF_UP);
            // 移除末尾的零
            bd = bd.stripTrailingZeros();
            // toPlainString avoids the exponent form that stripTrailingZeros can produce; 150
            // would otherwise print as 1.5E+2.
            return bd.toPlainString();
        } catch (Exception e) {
            // 如果转换失败，返回原始字符串作为最安全的做法
            return decimalStr;
        }
    }

    /**
     * Builds one table per company and reporting period from the metric service, then appends the
     * industry average tables.
     */
    private List<DataEnv> convertMetricsDataTypeDataEnv(ParagraphDatasource datasource) {
        final String metricTraceId = "FI_METRIC_QUERY_TRACE::" + logPrefix;
        String dataAbs;
        try {
            // The trace id is visible through ThreadLocalHolders to code on this thread during the
            // query. The finally block removes it on every exit, including the early return and
            // exceptions, so a reused thread does not keep it.
            ThreadLocalHolders.ERP_DATA_QUERY_METRIC_TRACE.set(metricTraceId);
            List<DataEnv> envs = new LinkedList<>();
            if (datasource.getFrameworkMetricConfig() == null || !datasource.getFrameworkMetricConfig().hasConfigured()) {
                log.info("{} 未配置指标数据源 提前返回", metricTraceId);
                return envs;
            }
            ParagraphMetricsResultDTO resultDTO = paragraphFiMetricsService.queryParagraphData(datasource.getFrameworkMetricConfig(), reportWritingParam);
            // 按多公司进行分解
            for (FiCompanyQuotaValue response : resultDTO.getMetricsDataList()) {
                for (FiReportValue periodReportData : response.getData()) {
                    dataAbs = "";
                    // The current company gets a fixed label; any other company is named through
                    // getCompanyName.
                    if (response.getCompanyType() == FiCompanyTypeEnum.CURR_COMPANY) {
                        dataAbs = "本公司财务指标数据.\n";
                    } else {
                        dataAbs = response.getCompanyName() + ", 公司的财务指标数据.";
                    }
                    // A failure inside one period is logged and skipped, so the other periods and
                    // companies still produce tables.
                    try {
                        // Appends the label from revertMetricPeriod after the company text.
                        dataAbs = dataAbs + "数据归属报告期: " + revertMetricPeriod(periodReportData.getPeriod()) + "\n";
                        List<String> headers = new LinkedList<String>();
                        headers.add("指标名称");
                        headers.add("指标值");
                        List<List<String>> dataList = new LinkedList<List<String>>();
                        dataList.add(headers);
                        for (FiQuotaDetailsValue detail : periodReportData.getData()) {
                            // Metrics with a null value get no row. A null name or a null unit
                            // becomes an empty string instead.
                            if (Objects.isNull(detail.getValue())) {
                                continue;
                            }
                            // Value and unit share one cell; for example, 12.50 with unit % gives
                            // "12.5%".
                            dataList.add(Arrays.asList(
                                    Objects.isNull(detail.getShowName()) ? "" : detail.getShowName()
                                    , ((Objects.isNull(detail.getValue()) ? BigDecimal.ZERO : detail.getValue()).stripTrailingZeros().toPlainString())
                                            + ((Objects.isNull(detail.getUnit()) ? "" : detail.getUnit()))));
                        }
                        String dataContent = dataList.stream().map(e -> "|" + String.join("|", e) + "|")
                                .collect(Collectors.joining("\n"));
                        // A period whose metrics are all null still yields a table holding only
                        // the header row.
                        envs.add(new DataEnv(dataContent, dataAbs));
                    } catch (Exception e) {
                        log.error("{} 财务指标数据转换失败:{}", metricTraceId, ExceptionUtils.getStackTrace(e));
                    }
                }
            }

            // 增添行业均值数据
            buildIndustryPeerAvg(resultDTO, envs);

            log.info("{} query_success财务指标数据:{}", metricTraceId, JsonUtils.serializeObject(envs));
            return envs;
        } catch (Exception e) {
            // Any exception here, including one from buildIndustryPeerAvg, discards every metric
            // table of this datasource.
            log.error("{} 章节取数ERROR_财务指标, e:{}", metricTraceId, ExceptionUtils.getStackTrace(e));
            return new LinkedList<>();
        } finally {
            ThreadLocalHolders.ERP_DATA_QUERY_METRIC_TRACE.remove();
        }
    }

    /**
     * Groups industry statistics by report date and makes one table per date, with columns metric
     * code, mean and median. The summary takes industry code and name from the first entry of each
     * group, which groupingBy never leaves empty. Tables follow the iteration order of the HashMap
     * that groupingBy builds, not the input order. A null list, null report date, or null mean or
     * median throws, and the caller's catch then drops all metric tables.
     */
    private static void buildIndustryPeerAvg(ParagraphMetricsResultDTO resultDTO, List<DataEnv> envs) {
        // 将行业均值处理为单独的dataEnv
        List<IndustryStatisticsDTO> averageList = resultDTO.getIndustryAverage();

        Map<String, List<IndustryStatisticsDTO>> reportDateMapping = averageList.stream()
                .collect(Collectors.groupingBy(IndustryStatisticsDTO::getReportDate));

        reportDateMapping.forEach((key, val) -> {
            // key = reportDate
            // val= 数据
            StringBuilder dataAbs = new StringBuilder();
            dataAbs.append("财务指标行业平均值。");
            dataAbs.append("行业代码:").append(val.get(0).getIndustryCode()).append("\n");
            dataAbs.append("行业名称:").append(val.get(0).getIndustryName()).append("\n");
            dataAbs.append("报告期:").append(key);

            List<String> headers = Arrays.asList("指标代码", "平均值", "中位数");
            List<List<String>> dataList = new LinkedList<>();
            dataList.add(headers);
            dataList.addAll(val.stream()
                    .map(e -> Arrays.asList(e.getMetricCode()
                            , e.getMean().toPlainString()
                            , e.getMedian().toPlainString()))
                    .collect(Collectors.toList()));

            String dataContent = dataList.stream().map(e -> "|" + String.join("|", e) + "|")
                    .collect(Collectors.joining("\n"));
            envs.add(new DataEnv(dataContent, dataAbs.toString()));
        });
    }

    /**
     * 获取科目余额表数据
     */
    private List<DataEnv> convertBalanceDataTypeDataEnv(ParagraphDatasource datasource) {
        // Each account view is queried on its own, and its responses are split by period range
        // into one table per range. One catch covers the whole method, so an exception drops every
        // balance table of the datasource.
        try {
            List<DataEnv> envs = new LinkedList<>();
            if (datasource.getAcctBalanceTableConfig() == null || !datasource.getAcctBalanceTableConfig().hasConfigured()) {
                log.info("{}：未配置科目余额表数据源 提前返回", logPrefix);
                return envs;
            }

            // 同一个数据源按科目视图拆解为多个请求
            for (FrameworkGLAcctBalanceTableConfig.AccountViewConfig accountViewConfig : datasource.getAcctBalanceTableConfig().getAccountViewConfigList()) {
                // The new config copies the shared period-over-period and year-over-year settings
                // and the account table number, but lists only the current view, so each query
                // covers one view.
                FrameworkGLAcctBalanceTableConfig config = new FrameworkGLAcctBalanceTableConfig();
                config.setPopPeriodNum(datasource.getAcctBalanceTableConfig().getPopPeriodNum());
                config.setPopSelected(datasource.getAcctBalanceTableConfig().isPopSelected());
                config.setYoyPeriodNum(datasource.getAcctBalanceTableConfig().getYoyPeriodNum());
                config.setYoySelected(datasource.getAcctBalanceTableConfig().isYoySelected());
                config.setAcctTableNumber(datasource.getAcctBalanceTableConfig().getAcctTableNumber());
                config.setAccountViewConfigList(Collections.singletonList(accountViewConfig));

                List<BalanceResp> responses = paragraphGLAcctBalanceService.queryParagraphData(config, reportWritingParam);
                // A view with no response rows produces no table.
                if (CollectionUtils.isEmpty(responses)) {
                    continue;
                }

                // Amount type codes that getAmountTypeEnum cannot map come back null and are
                // filtered out; the resulting set picks the columns of both header and rows.
                Set<AmountTypeEnum> amountTypes = accountViewConfig.getAmountTypes().stream().map(s -> {
                    return AmountTypeEnum.getAmountTypeEnum(s);
                }).filter(Objects::nonNull).collect(Collectors.toSet());


                // The key joins the start and end period numbers with an underscore, so start "A"
                // and end "B" give "A_B". The same key becomes the summary's period range.
                Map<String, List<BalanceResp>> groupedResponses = responses.stream()
                        .collect(Collectors.groupingBy(e -> e.getStartPeriodNumber() + "_" + e.getEndPeriodNumber()));

                for (Map.Entry<String, List<BalanceResp>> entry : groupedResponses.entrySet()) {
                    String key = entry.getKey();
                    List<BalanceResp> balanceResps = entry.getValue();
                    Map<String, String> absMap = new LinkedHashMap<>();
                    absMap.put("会计期间范围", key);
                    absMap.put("科目表名称", config.getAcctTableNumber());
                    // Account names are de-duplicated in first-seen order and joined with the
                    // Chinese enumeration comma.
                    absMap.put("涉及财务科目名称列表", balanceResps.stream().map(BalanceResp::getAccountName).distinct().collect(Collectors.joining("、")));
                    List<List<String>> dataList = new LinkedList<>();
                    // The header always comes from the view's first response, so all period groups
                    // of one view share one header layout.
                    dataList.add(responses.get(0).headers(amountTypes));
                    for (BalanceResp balanceData : balanceResps) {
                        dataList.add(balanceData.asDataRow(amountTypes));
                    }
                    String dataContent = dataList.stream().map(e -> "|" + String.join("|", e) + "|")
                            .collect(Collectors.joining("\n"));
                    envs.add(new DataEnv(dataContent, JsonUtils.serializeObject(absMap)));
                }
            }

            log.info("{} query_success科目余额表数据:{}", logPrefix, JsonUtils.serializeObject(envs));
            return envs;
        } catch (Exception e) {
            log.error("{} 章节取数ERROR_科目余额表, e:{}", logPrefix, ExceptionUtils.getStackTrace(e));
            return new LinkedList<>();
        }
    }


    /**
     * Turns a "year-number" period into a readable label, reading the number as a month, quarter
     * or half-year index according to the request's period type. For QUARTER, "2024-2" becomes
     * month 4 through parseBaseDate, then quarter (4-1)/3+1 = 2, giving 2024年2季度.
     */
    private String revertPeriod(String period) {
        try {
            ReportItemGetDataCycle type = this.reportWritingParam.getReportPeriodType();
            // Only the first two parts are read, so a third part such as a day is ignored.
            String[] parts = period.split("-");
            int year = Integer.parseInt(parts[0]); // 年份
            int month = Integer.parseInt(parts[1]); // 月份
            month = parseBaseDate(month, type);
            switch (type) {
                case MONTH:
                    return String.format("%d年%d月", year, month);
                case QUARTER:
                    int quarter = ((month - 1) / 3) + 1;
                    return String.format("%d年%d季度", year, quarter);
                case HALF_YEAR:
                    // parseBaseDate turned half-year index 1 into month 1 and any other index into
                    // 7, so only index 1 reads as the first half.
                    if (month <= 6) {
                        return year + "上半年";
                    } else {
                        return year + "下半年";
                    }
                case YEAR:
                    return year + "年";
                default:
                    // Any other period type returns the input unchanged.
                    return period;
            }
        } catch (Exception e) {
            // Covers an unparsable number, a period without "-", a null period and a null period
            // type; each returns the input unchanged.
            return period;
        }

    }

    /**
     * Converts a period index to the first month of that period. Quarter q gives 3q-2 (1, 4, 7,
     * 10); half-year 1 gives 1 and any other value 7. Month and year types pass the value through,
     * and a null type throws NullPointerException from the switch.
     */
    public int parseBaseDate(int period, ReportItemGetDataCycle reportType) {
        switch (reportType) {
            case QUARTER:
                // 季度开始是从1、4、7、10这样
                return (period - 1) * 3 + 1;
            case HALF_YEAR:
                // 半年的情况下，就是1月或者7月开始
                return period == 1 ? 1 : 7;
        }
        return period;
    }

    /**
     * Unlike revertPeriod, this also accepts a full "year-month-day" date. For QUARTER it takes
     * the ISO quarter of that date, and for HALF_YEAR it maps months 1-6 to 1 and 7-12 to 2. With
     * only two parts, the second is used as-is as month, quarter or half-year index; for example,
     * "2024-09-30" with QUARTER gives 2024年3季度.
     */
    private String revertMetricPeriod(String period) {
        try {
            ReportItemGetDataCycle type = this.reportWritingParam.getReportPeriodType();
            String[] parts = period.split("-");
            int year = Integer.parseInt(parts[0]); // 年份
            int month = Integer.parseInt(parts[1]); // 月份
            if (parts.length == 3 && StringUtils.isNotBlank(parts[2])) {
                // LocalDate.parse needs the ISO form with two-digit month and day, so "2024-9-30"
                // throws and the catch returns the input unchanged.
                LocalDate date = LocalDate.parse(period);
                switch (type) {
                    case QUARTER:
                        month = date.get(IsoFields.QUARTER_OF_YEAR);
                        break;
                    case HALF_YEAR:
                        month = (month <= 6) ? 1 : 2;
                        break;
                }
            }
            switch (type) {
                case MONTH:
                    return String.format("%d年%d月", year, month);
                case QUARTER:
                    return String.format("%d年%d季度", year, month);
                case HALF_YEAR:
                    // A half-year index other than 1 or 2 returns the input period.
                    if (month == 1) {
                        return year + "上半年";
                    } else if (month == 2) {
                        return year + "下半年";
                    } else {
                        return period;
                    }
                case YEAR:
                    return year + "年";
                default:
                    return period;
            }
        } catch (Exception e) {
            // A parse failure, a missing part or a null type returns the input period unchanged.
            return period;
        }

    }


}
