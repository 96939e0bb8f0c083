package kd.laver.dfa.erp.common.enums;

/**
 * Language of a report text.
 */
public enum TextLang {
    ZH
}
