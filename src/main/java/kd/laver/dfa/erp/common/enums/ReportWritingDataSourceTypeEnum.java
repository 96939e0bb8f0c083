package kd.laver.dfa.erp.common.enums;

/**
 * Where the data of a report comes from: the ERP tables or uploaded Excel files.
 */
public enum ReportWritingDataSourceTypeEnum {
    ERP,
    EXCEL
}
