/*
 * Contract for sources that expose their loaded data environments as a list.
 */
package kd.laver.dfa.agent.agents.fireport.dataloader;

import java.util.List;

public interface DataLoader {
    /**
     * 获取所有 存在的数据环境
     */
    List<DataEnv> allDataEnvs();
}
