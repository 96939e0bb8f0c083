/*
 * Pairs a block of data text with a short abstract describing it; ExcelDataLoader fills data with
 * a pipe-delimited sheet table and the abstract with a sentence naming file, sheet and headers.
 */
package kd.laver.dfa.agent.agents.fireport.dataloader;

public class DataEnv {
    private String data;
    private String dataAbstract;

    public DataEnv(String data, String dataAbstract) {
        this.data = data;
        this.dataAbstract = dataAbstract;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getDataAbstract() {
        return dataAbstract;
    }

    public void setDataAbstract(String dataAbstract) {
        this.dataAbstract = dataAbstract;
    }
}
