/*
 * Stores and reads scenario runs in the record entity. A run's condition is flattened into two
 * stock code columns and a report date, and rebuilt from the scenario name when read back.
 * addRecord turns every null value into "" or 0 before saving, so a stored row never holds null in
 * those columns. queryRecord loads all rows of one session and drops rows whose scenario is
 * neither of the two known names.
 */
package kd.laver.dfa.io.service.impl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.laver.dfa.io.entity.scenario.IOScenarioUserRecord;
import kd.laver.dfa.io.entity.scenario.condition.IOFinRptAnalysisCondition;
import kd.laver.dfa.io.entity.scenario.condition.IOFinRptPkCondition;
import kd.laver.dfa.io.entity.scenario.condition.IOScenarioCondition;
import kd.laver.dfa.io.service.IOScenarioUserRecordService;

/**
 * Keeps the records in entity dfa_io_user_record, one row per scenario run: sessionid, scenario
 * (command type: "one_company_fin_rpt" or "two_company_fin_rpt_pk"), version (intention version),
 * stockcode, stockcode2 (second company of a comparison, else empty), reportdate ("yyyy-MM-dd"),
 * processid, iocontextid (replayed dfa_io_context row, 0 when the process ran), createtime
 * ("yyyy-MM-dd HH:mm:ss"). Records are read newest first (by id, the order they were stored in).
 */
public class IOScenarioUserRecordServiceImpl implements IOScenarioUserRecordService {

    public static final String ENTITY = "dfa_io_user_record";
    /**
     * These names must equal the command type names written to the scenario column.
     * IOServiceHelper compares against them to choose the JSON type of a command's content, and
     * condition(row) drops rows with any other name.
     */
    public static final String SCENARIO_FIN_RPT = "one_company_fin_rpt";
    public static final String SCENARIO_FIN_RPT_PK = "two_company_fin_rpt_pk";

    @Override
    public List<IOScenarioUserRecord> queryRecord(long sessionId) {
        List<IOScenarioUserRecord> records = new ArrayList<>();
        // Loads the rows as full entity objects, holding every listed column, for one session id.
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY,
                "id,sessionid,scenario,version,stockcode,stockcode2,reportdate,processid,iocontextid,createtime",
                new QFilter[]{new QFilter("sessionid", "=", sessionId)}, "id desc");
        for (DynamicObject row : rows) {
            // Rows with an unknown scenario are skipped, so the list can be shorter than the
            // number of stored rows.
            IOScenarioCondition condition = condition(row);
            if (condition == null) {
                continue;
            }
            IOScenarioUserRecord record = new IOScenarioUserRecord();
            record.setSessionId(row.getLong("sessionid"));
            record.setScenario(row.getString("scenario"));
            record.setVersion(row.getString("version"));
            record.setProcessId(row.getString("processid"));
            // Zero here means the process ran rather than a recorded output being replayed.
            record.setIoContextId(row.getLong("iocontextid"));
            record.setScenarioCondition(condition);
            records.add(record);
        }
        return records;
    }

    @Override
    public void addRecord(IOScenarioUserRecord record) {
        // record must be non-null. Its sessionId and scenario are written as given, without
        // defaults.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("sessionid", record.getSessionId());
        row.set("scenario", record.getScenario());
        row.set("version", record.getVersion() == null ? "" : record.getVersion());
        IOScenarioCondition condition = record.getScenarioCondition();
        // Codes start empty, so a null condition or an unknown subclass stores "" in both code
        // columns. A single-company run always stores "" in stockcode2.
        String stockCode = "";
        String stockCode2 = "";
        if (condition instanceof IOFinRptAnalysisCondition) {
            stockCode = ((IOFinRptAnalysisCondition) condition).getStockCode();
        } else if (condition instanceof IOFinRptPkCondition) {
            stockCode = ((IOFinRptPkCondition) condition).getStockCode1();
            stockCode2 = ((IOFinRptPkCondition) condition).getStockCode2();
        }
        row.set("stockcode", stockCode == null ? "" : stockCode);
        row.set("stockcode2", stockCode2 == null ? "" : stockCode2);
        // A null condition or a null report date both store an empty report date.
        row.set("reportdate", condition == null || condition.getReportDate() == null ? "" : condition.getReportDate());
        row.set("processid", record.getProcessId() == null ? "" : record.getProcessId());
        row.set("iocontextid", record.getIoContextId() == null ? 0L : record.getIoContextId());
        // The time is stored as text in the JVM's default time zone. A new SimpleDateFormat is
        // built on each call because the class is not thread-safe.
        row.set("createtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /**
     * The condition of a row, by its scenario; null for an unknown scenario.
     */
    private static IOScenarioCondition condition(DynamicObject row) {
        // The scenario name alone picks the condition subclass. A row saved with a single-company
        // scenario is rebuilt as IOFinRptAnalysisCondition, and its stockcode2 column is ignored.
        String scenario = row.getString("scenario");
        if (SCENARIO_FIN_RPT.equals(scenario)) {
            IOFinRptAnalysisCondition condition = new IOFinRptAnalysisCondition();
            condition.setStockCode(row.getString("stockcode"));
            condition.setReportDate(row.getString("reportdate"));
            return condition;
        }
        if (SCENARIO_FIN_RPT_PK.equals(scenario)) {
            IOFinRptPkCondition condition = new IOFinRptPkCondition();
            // stockcode goes back to stockCode1 and stockcode2 to stockCode2, reversing how
            // addRecord wrote them. Codes saved as "" come back as "", not null.
            condition.setStockCode1(row.getString("stockcode"));
            condition.setStockCode2(row.getString("stockcode2"));
            condition.setReportDate(row.getString("reportdate"));
            return condition;
        }
        return null;
    }
}
