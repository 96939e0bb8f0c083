/*
 * Mutable holder with no logic of its own: each getter returns what its setter last stored, and
 * all three fields stay null until set.
 */
package kd.laver.dfa.agent.action.fireportfactory.llmcallback.dto;

/**
 * One model callback: error code ("0" when fine), error message and the chunk.
 */
public class Response {

    /**
     * Kept as text, so a success check compares it with the string "0".
     */
    private String errCode;

    private String errMsg;

    private Data data;

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }
}
