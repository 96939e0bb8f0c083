package kd.laver.dfa.io.entity.scenario;

import kd.laver.dfa.io.entity.scenario.condition.IOScenarioCondition;

/**
 * A scenario run in a chat session: its condition, the process that ran it, or the recorded output
 * that was replayed.
 */
public class IOScenarioUserRecord {

    private Long sessionId;
    /**
     * Command type of the scenario, e.g. "one_company_fin_rpt".
     */
    private String scenario;
    private String version;
    private String processId;
    /**
     * Id of the replayed IOContext; 0 when the process ran.
     */
    private Long ioContextId;
    private IOScenarioCondition scenarioCondition;

    public Long getSessionId() {
        return sessionId;
    }

    public void setSessionId(Long sessionId) {
        this.sessionId = sessionId;
    }

    public String getScenario() {
        return scenario;
    }

    public void setScenario(String scenario) {
        this.scenario = scenario;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public Long getIoContextId() {
        return ioContextId;
    }

    public void setIoContextId(Long ioContextId) {
        this.ioContextId = ioContextId;
    }

    public IOScenarioCondition getScenarioCondition() {
        return scenarioCondition;
    }

    public void setScenarioCondition(IOScenarioCondition scenarioCondition) {
        this.scenarioCondition = scenarioCondition;
    }
}
