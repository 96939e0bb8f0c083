package kd.laver.dfa.erp.common.enums;

/**
 * Life-cycle status of a report record; the record's "status" field holds the constant name.
 */
public enum ReportStatus {
    GENERATING,
    SUCCESS,
    FAILURE
}
