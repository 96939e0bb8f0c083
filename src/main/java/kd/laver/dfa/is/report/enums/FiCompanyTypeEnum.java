package kd.laver.dfa.is.report.enums;

/**
 * Whether a block of metric values belongs to the company under analysis or to a peer.
 */
public enum FiCompanyTypeEnum {
    CURR_COMPANY,
    PEER_COMPANY
}
