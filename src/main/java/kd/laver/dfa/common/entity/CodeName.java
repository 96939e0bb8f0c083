package kd.laver.dfa.common.entity;

import java.io.Serializable;

/**
 * A code with its name, e.g. a stock code and the stock name.
 */
public class CodeName implements Serializable {

    private static final long serialVersionUID = 1L;

    private String code;
    private String name;

    public CodeName() {
    }

    public CodeName(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
