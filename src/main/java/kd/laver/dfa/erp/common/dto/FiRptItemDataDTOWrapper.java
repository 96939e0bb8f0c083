/*
 * Pairs a template schema config with the DTO built for it; both are set only in the constructor,
 * and the getters return the held objects themselves.
 */
package kd.laver.dfa.erp.common.dto;

import kd.laver.dfa.erp.business.reportframework.entity.FrameworkReportTableConfig;

/**
 * A configured template schema with its query result.
 */
public class FiRptItemDataDTOWrapper {

    private FrameworkReportTableConfig.TemplateSchemaConfig schemaConfig;

    /**
     * Holds an empty DTO when the schema number is blank.
     */
    private FiRptItemDataDTO fiRptItemDataDTO;

    public FiRptItemDataDTOWrapper(FrameworkReportTableConfig.TemplateSchemaConfig schemaConfig, FiRptItemDataDTO fiRptItemDataDTO) {
        this.schemaConfig = schemaConfig;
        this.fiRptItemDataDTO = fiRptItemDataDTO;
    }

    public FrameworkReportTableConfig.TemplateSchemaConfig getSchemaConfig() {
        return schemaConfig;
    }

    public FiRptItemDataDTO getFiRptItemDataDTO() {
        return fiRptItemDataDTO;
    }
}
