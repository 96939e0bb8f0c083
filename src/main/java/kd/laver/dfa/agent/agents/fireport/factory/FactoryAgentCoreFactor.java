/*
 * Each getFactory call builds a new RealAgentCoreFactorFactory; nothing is cached or selected by
 * configuration.
 */
package kd.laver.dfa.agent.agents.fireport.factory;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FactoryAgentCoreFactor {
    protected static final Log log = LogFactory.getLog(FactoryAgentCoreFactor.class);

    public static AgentCoreFactorFactory getFactory(){
        return new RealAgentCoreFactorFactory();
    }
}
