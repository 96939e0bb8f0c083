package kd.laver.dfa.common.files.enums;

/**
 * Type of a generated report file.
 */
public enum FileType {

    PDF("pdf");

    private final String code;

    FileType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
