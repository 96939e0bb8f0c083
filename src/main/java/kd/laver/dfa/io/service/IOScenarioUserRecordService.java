package kd.laver.dfa.io.service;

import java.util.List;

import kd.laver.dfa.io.entity.scenario.IOScenarioUserRecord;

/**
 * Scenario runs of the users' chat sessions.
 */
public interface IOScenarioUserRecordService {

    /**
     * The records of the session, oldest first.
     */
    List<IOScenarioUserRecord> queryRecord(long sessionId);

    /**
     * Stores a new record.
     */
    void addRecord(IOScenarioUserRecord record);
}
