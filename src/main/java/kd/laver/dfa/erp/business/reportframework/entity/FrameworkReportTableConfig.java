/*
 * Holds the report-table part of a section's data source as bound from the outline JSON. It has
 * two independent lists: one of report templates and one of standard reports, each naming what to
 * read and which item data types to take.
 */
package kd.laver.dfa.erp.business.reportframework.entity;

import java.util.List;

import kd.bos.util.CollectionUtils;
import kd.laver.dfa.erp.is.datasourceintegrate.dto.RptItemDataTypeResp;

/**
 * Report-table part of a section's data source: report templates and standard reports to read.
 */
public class FrameworkReportTableConfig {

    /**
     * Read by ParagraphReportTableService.queryParagraphData, which returns one wrapper per entry.
     */
    private List<TemplateSchemaConfig> templateSchemaConfigs;

    /**
     * Read by queryParagraphDataFromStdRpt, which returns one wrapper per entry.
     */
    private List<StandardRptConfig> standardRptConfigs;

    public FrameworkReportTableConfig() {
    }

    /**
     * One list with an entry is enough; Paragraph.hasConfigAny uses this to decide whether the
     * section has data of its own.
     */
    public boolean hasConfigured() {
        return CollectionUtils.isNotEmpty(templateSchemaConfigs) || CollectionUtils.isNotEmpty(standardRptConfigs);
    }

    public List<TemplateSchemaConfig> getTemplateSchemaConfigs() {
        return templateSchemaConfigs;
    }

    public void setTemplateSchemaConfigs(List<TemplateSchemaConfig> templateSchemaConfigs) {
        this.templateSchemaConfigs = templateSchemaConfigs;
    }

    public List<StandardRptConfig> getStandardRptConfigs() {
        return standardRptConfigs;
    }

    public void setStandardRptConfigs(List<StandardRptConfig> standardRptConfigs) {
        this.standardRptConfigs = standardRptConfigs;
    }

    /**
     * A report template (by number) and the item data types to read from it.
     */
    public static class TemplateSchemaConfig {

        private String number;

        private String name;

        /**
         * Item types are typed objects here, while StandardRptConfig keeps constant names as
         * strings.
         */
        private List<RptItemDataTypeResp> rptItemTypes;

        public TemplateSchemaConfig() {
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<RptItemDataTypeResp> getRptItemTypes() {
            return rptItemTypes;
        }

        public void setRptItemTypes(List<RptItemDataTypeResp> rptItemTypes) {
            this.rptItemTypes = rptItemTypes;
        }
    }

    /**
     * A standard report (by number) and the item data types to read, as StandardRptItemDataType
     * constant names.
     */
    public static class StandardRptConfig {

        private String number;

        private String name;

        /**
         * StandardRptItemDataType constant names, kept as text rather than as enum values.
         */
        private List<String> rptItemTypes;

        public StandardRptConfig() {
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<String> getRptItemTypes() {
            return rptItemTypes;
        }

        public void setRptItemTypes(List<String> rptItemTypes) {
            this.rptItemTypes = rptItemTypes;
        }
    }
}
