/*
 * Reads report-template and standard-report amounts for the report's organisation and period cycle
 * and reshapes them into item rows per period. For templates, queryParagraphData groups the rows
 * into one accounting result per combination of system, organisation and policy.
 * queryParagraphDataFromStdRpt returns standard-report rows without that grouping. Both paths load
 * rows ordered by seq through load and then call buildPeriodResults. That method keeps only the
 * report periods and lays out each item's amounts in the order of the configured data types.
 * Template type codes pass through plainTypeCode and standard-report types are only trimmed, so a
 * stored datatype and its column key compare equal.
 */
package kd.laver.dfa.erp.business.reportframework.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.laver.dfa.erp.business.reportframework.ParagraphReportTableService;
import kd.laver.dfa.erp.business.reportframework.entity.FrameworkReportTableConfig;
import kd.laver.dfa.erp.common.dto.FiRptItemDataDTO;
import kd.laver.dfa.erp.common.dto.FiRptItemDataDTOWrapper;
import kd.laver.dfa.erp.common.dto.FiStdRptItemDataDTOWrapper;
import kd.laver.dfa.erp.common.dto.ReportWritingParam;
import kd.laver.dfa.erp.common.enums.ReportItemGetDataCycle;
import kd.laver.dfa.erp.is.datasourceintegrate.dto.RptItemDataTypeResp;
import kd.laver.dfa.common.entity.CodeName;
import kd.laver.dfa.is.report.pojo.dto.AAGResultDTO;
import kd.laver.dfa.is.report.pojo.dto.PeriodReportItemResultDTO;

import org.apache.commons.lang3.StringUtils;

/**
 * Report-table rows of the ERP data source. One row of each table is one amount:
 * dfa_erp_rpt_data(templatenumber, acctsysnumber, orgnumber, policynumber, periodtype, period,
 * itemnumber, itemname, seq, datatype, value) for report templates, datatype being an item data
 * type number "001".."004";
 * dfa_erp_std_rpt_data(rptnumber, orgnumber, periodtype, period, itemnumber, itemname, seq,
 * datatype, value) for standard reports, datatype being a StandardRptItemDataType name.
 * periodtype is a ReportItemGetDataCycle name, period is "yyyy-N", value is in yuan and items are
 * listed by seq.
 */
public class ParagraphReportTableServiceImpl implements ParagraphReportTableService {

    private static final Log log = LogFactory.getLog(ParagraphReportTableServiceImpl.class);

    private static final String RPT_ENTITY = "dfa_erp_rpt_data";

    private static final String STD_RPT_ENTITY = "dfa_erp_std_rpt_data";

    /**
     * Every property read from a template row is listed here; the standard-report list below plays
     * the same role.
     */
    private static final String RPT_FIELDS = "templatenumber,acctsysnumber,orgnumber,policynumber,periodtype,period,itemnumber,itemname,seq,datatype,value";

    private static final String STD_RPT_FIELDS = "rptnumber,orgnumber,periodtype,period,itemnumber,itemname,seq,datatype,value";

    /**
     * Item data type codes that get a column; the loader builds the header from the same codes.
     */
    private static final Set<String> TEMPLATE_TYPE_CODES = Set.of("001", "002", "003", "004", "1", "2", "3", "4");

    /**
     * Returns one wrapper per template schema in config order. A schema with a blank number still
     * gets a wrapper holding an empty DTO, so positions stay aligned with the config.
     */
    @Override
    public List<FiRptItemDataDTOWrapper> queryParagraphData(FrameworkReportTableConfig config, ReportWritingParam param) {
        List<FiRptItemDataDTOWrapper> result = new ArrayList<>();
        if (config == null || config.getTemplateSchemaConfigs() == null) {
            return result;
        }
        // Period errors from reportPeriods are raised before the organisation check, and both
        // checks happen even if every schema is blank.
        ReportItemGetDataCycle cycle = param.getReportPeriodType();
        List<String> periods = param.reportPeriods();
        String orgNumber = requireOrg(param);
        for (FrameworkReportTableConfig.TemplateSchemaConfig schema : config.getTemplateSchemaConfigs()) {
            FiRptItemDataDTO dto = new FiRptItemDataDTO();
            if (StringUtils.isBlank(schema.getNumber())) {
                result.add(new FiRptItemDataDTOWrapper(schema, dto));
                continue;
            }
            // The list is wrapped in an ArrayList because the fixed-size Arrays.asList list cannot
            // take the optional filters added next.
            List<QFilter> filters = new ArrayList<>(Arrays.asList(
                    new QFilter("templatenumber", "=", schema.getNumber()),
                    new QFilter("orgnumber", "=", orgNumber),
                    new QFilter("periodtype", "=", cycle.name())));
            // The system and policy filters are added only when set; without them, rows of every
            // system and policy come back and each combination becomes its own accounting result.
            if (StringUtils.isNotBlank(param.getAcctSysNumber())) {
                filters.add(new QFilter("acctsysnumber", "=", param.getAcctSysNumber()));
            }
            if (StringUtils.isNotBlank(param.getAcctPolicyNumber())) {
                filters.add(new QFilter("policynumber", "=", param.getAcctPolicyNumber()));
            }
            List<DynamicObject> rows = load(RPT_ENTITY, RPT_FIELDS, filters);

            // One accounting result per accounting system, organisation and policy found.
            Map<String, List<DynamicObject>> byAag = new LinkedHashMap<>();
            for (DynamicObject row : rows) {
                String key = row.getString("acctsysnumber") + "|" + row.getString("orgnumber") + "|" + row.getString("policynumber");
                byAag.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
            }
            // Only recognised codes get a column, in config order, and they are normalised so that
            // "002" and "2" both become key "2".
            List<String> typeKeys = schema.getRptItemTypes() == null ? Collections.emptyList() : schema.getRptItemTypes().stream()
                    .map(RptItemDataTypeResp::getItemDataTypeNumber)
                    .filter(code -> code != null && TEMPLATE_TYPE_CODES.contains(code))
                    .map(ParagraphReportTableServiceImpl::plainTypeCode)
                    .collect(Collectors.toList());
            for (List<DynamicObject> aagRows : byAag.values()) {
                // Every row in a group shares the three numbers of the key, so the first row can
                // supply them.
                DynamicObject first = aagRows.get(0);
                AAGResultDTO aag = new AAGResultDTO();
                String sysNumber = first.getString("acctsysnumber");
                String orgNo = first.getString("orgnumber");
                String policyNumber = first.getString("policynumber");
                // nameOf uses the parameter's name only when it belongs to this number, so other
                // combinations are labelled by their numbers.
                aag.setAccountingSystem(new CodeName(sysNumber,
                        nameOf(sysNumber, param.getAcctSysNumber(), param.getAcctSysName())));
                aag.setAccountingOrganization(new CodeName(orgNo,
                        nameOf(orgNo, param.getAcctOrgNumber(), param.getAcctOrgName())));
                aag.setAccountingPolicy(new CodeName(policyNumber,
                        nameOf(policyNumber, param.getAcctPolicyNumber(), param.getAcctPolicyName())));
                // plainTypeCode is also applied to stored datatypes, so a row stored as "002"
                // fills the column keyed "2".
                aag.setPeriodReportItemResults(buildPeriodResults(aagRows, cycle, periods, typeKeys,
                        ParagraphReportTableServiceImpl::plainTypeCode));
                dto.getAagResults().add(aag);
            }
            log.info("template {} org {}: {} rows, {} accounting results", schema.getNumber(), orgNumber, rows.size(), byAag.size());
            result.add(new FiRptItemDataDTOWrapper(schema, dto));
        }
        return result;
    }

    /**
     * Returns one wrapper per standard report config in config order, with an empty list for a
     * blank report number.
     */
    @Override
    public List<FiStdRptItemDataDTOWrapper> queryParagraphDataFromStdRpt(FrameworkReportTableConfig config, ReportWritingParam param) {
        List<FiStdRptItemDataDTOWrapper> result = new ArrayList<>();
        if (config == null || config.getStandardRptConfigs() == null) {
            return result;
        }
        ReportItemGetDataCycle cycle = param.getReportPeriodType();
        List<String> periods = param.reportPeriods();
        String orgNumber = requireOrg(param);
        for (FrameworkReportTableConfig.StandardRptConfig stdConfig : config.getStandardRptConfigs()) {
            if (StringUtils.isBlank(stdConfig.getNumber())) {
                result.add(new FiStdRptItemDataDTOWrapper(stdConfig, new ArrayList<>()));
                continue;
            }
            // Unlike templates, no accounting system or policy filter is applied and rows are not
            // grouped.
            List<DynamicObject> rows = load(STD_RPT_ENTITY, STD_RPT_FIELDS, Arrays.asList(
                    new QFilter("rptnumber", "=", stdConfig.getNumber()),
                    new QFilter("orgnumber", "=", orgNumber),
                    new QFilter("periodtype", "=", cycle.name())));
            // Configured types are only trimmed, so they must equal the stored datatype names
            // exactly, case included; a null type becomes "".
            List<String> typeKeys = stdConfig.getRptItemTypes() == null ? Collections.emptyList()
                    : stdConfig.getRptItemTypes().stream().map(t -> t == null ? "" : t.trim()).collect(Collectors.toList());
            log.info("standard report {} org {}: {} rows", stdConfig.getNumber(), orgNumber, rows.size());
            result.add(new FiStdRptItemDataDTOWrapper(stdConfig,
                    buildPeriodResults(rows, cycle, periods, typeKeys, String::trim)));
        }
        return result;
    }

    /**
     * Rows per period in period order; periods without rows are left out. Each row is item
     * number, item name, then the amount of each type key ("" when missing).
     */
    private List<PeriodReportItemResultDTO> buildPeriodResults(List<DynamicObject> rows, ReportItemGetDataCycle cycle,
                                                               List<String> periods, List<String> typeKeys,
                                                               UnaryOperator<String> typeKeyOf) {
        // The LinkedHashSet keeps the report period order and drops duplicate periods.
        Set<String> wanted = new LinkedHashSet<>(periods);
        // Nested maps: period, then item number, then type key, then amount text.
        Map<String, Map<String, Map<String, String>>> periodItems = new HashMap<>();
        Map<String, String> itemNames = new HashMap<>();
        for (DynamicObject row : rows) {
            String period;
            try {
                // Normalising lets a stored "2024-07" match the report period "2024-7"; a null,
                // malformed or out-of-range period throws a RuntimeException and the row is
                // skipped.
                period = cycle.normalize(row.getString("period"));
            } catch (RuntimeException e) {
                log.warn("skip report row with bad period: {}", row);
                continue;
            }
            String item = row.getString("itemnumber");
            // Rows outside the report periods, or without an item number or datatype, are dropped
            // before typeKeyOf can see a null.
            if (!wanted.contains(period) || item == null || row.getString("datatype") == null) {
                continue;
            }
            // The first name in seq order wins across all periods, and a null name becomes "".
            itemNames.putIfAbsent(item, Objects.toString(row.getString("itemname"), ""));
            // Items keep the seq order of their first row; a later row with the same period, item
            // and type key overwrites the amount.
            periodItems.computeIfAbsent(period, k -> new LinkedHashMap<>())
                    .computeIfAbsent(item, k -> new HashMap<>())
                    .put(typeKeyOf.apply(row.getString("datatype")), amountText(row));
        }
        List<PeriodReportItemResultDTO> results = new ArrayList<>();
        for (String period : wanted) {
            Map<String, Map<String, String>> items = periodItems.get(period);
            if (items == null || items.isEmpty()) {
                continue;
            }
            List<List<String>> itemRows = new ArrayList<>();
            for (Map.Entry<String, Map<String, String>> item : items.entrySet()) {
                List<String> itemRow = new ArrayList<>();
                itemRow.add(item.getKey());
                itemRow.add(itemNames.get(item.getKey()));
                // Example: with type keys ["1", "3"], an item having only type "1" gives [number,
                // name, amount, ""].
                for (String key : typeKeys) {
                    itemRow.add(item.getValue().getOrDefault(key, ""));
                }
                itemRows.add(itemRow);
            }
            results.add(new PeriodReportItemResultDTO(period, itemRows));
        }
        return results;
    }

    /**
     * Matching rows ordered by seq; rows with the same seq keep their stored order.
     */
    private static List<DynamicObject> load(String entity, String fields, List<QFilter> filters) {
        List<DynamicObject> rows = new ArrayList<>(Arrays.asList(
                BusinessDataServiceHelper.load(entity, fields, filters.toArray(new QFilter[0]))));
        rows.sort(Comparator.comparingInt(r -> r.getInt("seq")));
        return rows;
    }

    /**
     * Shared by both queries; a blank organisation raises a KDBizException.
     */
    private static String requireOrg(ReportWritingParam param) {
        if (StringUtils.isBlank(param.getAcctOrgNumber())) {
            throw new KDBizException("报告未设置核算组织");
        }
        return param.getAcctOrgNumber();
    }

    /**
     * The parameter's name when it names this number (or names no number), else the number.
     */
    private static String nameOf(String number, String paramNumber, String paramName) {
        // Example: number "100" with parameter number "100" and a name gives that name; with
        // parameter number "200" it gives "100"; a null number with no usable name gives "".
        if (StringUtils.isNotBlank(paramName) && (StringUtils.isBlank(paramNumber) || paramNumber.equals(number))) {
            return paramName;
        }
        return number == null ? "" : number;
    }

    /**
     * "001" and "1" are the same item data type.
     */
    private static String plainTypeCode(String code) {
        // The caller never passes null here, because codes and datatypes are null-checked first.
        String trimmed = code.trim();
        String plain = trimmed.replaceFirst("^0+", "");
        // Example: "004" becomes "4", while "000" strips to "" and becomes "0", so an all-zero
        // code still has a key.
        return plain.isEmpty() ? "0" : plain;
    }

    private static String amountText(DynamicObject row) {
        Object value = row.get("value");
        // A null or blank value gives an empty cell rather than zero.
        if (value == null || StringUtils.isBlank(String.valueOf(value))) {
            return "";
        }
        try {
            // toPlainString avoids exponent notation, e.g. 1.2E+5 is written as "120000".
            return row.getBigDecimal("value").toPlainString();
        } catch (NumberFormatException e) {
            // When the value cannot be read as a number, its raw text is kept.
            return String.valueOf(value);
        }
    }
}
