package kd.laver.dfa.agent.agents.fireport.agent;

/**
 * One entry of the agent plan returned by the model: agent index and display name.
 */
public class AgentPlan {

    private String agent_idx;

    private String agent_name;

    public String getAgent_idx() {
        return agent_idx;
    }

    public void setAgent_idx(String agent_idx) {
        this.agent_idx = agent_idx;
    }

    public String getAgent_name() {
        return agent_name;
    }

    public void setAgent_name(String agent_name) {
        this.agent_name = agent_name;
    }
}
