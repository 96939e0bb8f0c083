package kd.laver.dfa.io;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.laver.dfa.business.entity.content.OneCompanyFinRpt;
import kd.laver.dfa.business.entity.content.TwoCompanyFinRptPk;
import kd.laver.dfa.common.chat.command.ChatCommand;
import kd.laver.dfa.common.chat.entity.ChatRequest;
import kd.laver.dfa.common.chat.enums.ChatType;
import kd.laver.dfa.common.utils.JsonUtils;
import kd.laver.dfa.io.entity.context.IOContext;
import kd.laver.dfa.io.entity.scenario.IOScenarioUserRecord;
import kd.laver.dfa.io.entity.scenario.condition.IOFinRptAnalysisCondition;
import kd.laver.dfa.io.entity.scenario.condition.IOFinRptPkCondition;
import kd.laver.dfa.io.entity.scenario.condition.IOScenarioCondition;
import kd.laver.dfa.io.service.IOScenarioUserRecordService;
import kd.laver.dfa.io.service.impl.IOScenarioUserRecordServiceImpl;

/**
 * Input/output records of the report scenarios (single company analysis, two company comparison):
 * recorded outputs to replay and the scenario runs of each chat session.
 * <p>
 * Recorded outputs are kept in entity dfa_io_context, one row per recorded run: scenario (command
 * type, "one_company_fin_rpt" or "two_company_fin_rpt_pk"), version (intention version, e.g.
 * "v1.0"), lang (zh_CN, zh_TW, en_US; empty matches every language), stockcode, stockcode2 (second
 * company of a comparison, else empty), reportdate ("yyyy-MM-dd"), processedoutput (the final
 * ChatMessage JSON).
 */
public final class IOServiceHelper {

    private static final Log log = LogFactory.getLog(IOServiceHelper.class);

    public static final String IO_CONTEXT_ENTITY = "dfa_io_context";
    private static final String DEFAULT_LANG = "zh_CN";

    private static final IOScenarioUserRecordService RECORD_SERVICE = new IOScenarioUserRecordServiceImpl();

    private IOServiceHelper() {
    }

    /**
     * The newest recorded output for the request's scenario, condition, intention version and
     * language; null when the request is no scenario or nothing is recorded.
     */
    public static IOContext getIOCache(ChatRequest chatRequest, String version) {
        String scenario = scenario(chatRequest);
        IOScenarioCondition condition = condition(chatRequest, scenario);
        if (condition == null) {
            return null;
        }
        String[] codes = codes(condition);
        QFilter[] filters = {new QFilter("scenario", "=", scenario),
                new QFilter("version", "=", version == null ? "" : version),
                new QFilter("stockcode", "=", codes[0]),
                new QFilter("reportdate", "=", condition.getReportDate())};
        String lang = chatRequest.getLang() == null || chatRequest.getLang().isBlank() ? DEFAULT_LANG : chatRequest.getLang();
        for (DynamicObject row : QueryServiceHelper.query(IO_CONTEXT_ENTITY, "id,version,lang,stockcode2,processedoutput", filters, "id desc")) {
            String rowLang = row.getString("lang");
            String rowCode2 = row.getString("stockcode2");
            String output = row.getString("processedoutput");
            if ((rowLang == null || rowLang.isBlank() || rowLang.equals(lang))
                    && codes[1].equals(rowCode2 == null ? "" : rowCode2)
                    && output != null && !output.isBlank()) {
                return new IOContext(row.getLong("id"), row.getString("version"), output);
            }
        }
        return null;
    }

    /**
     * Records a scenario run answered by replaying the recorded output.
     */
    public static void addUserRecord(ChatRequest chatRequest, Long sessionId, IOContext ioContext) {
        addRecord(chatRequest, ioContext == null ? null : ioContext.getVersion(), sessionId, chatRequest == null ? null : chatRequest.getProcessId(),
                ioContext == null ? null : ioContext.getId());
    }

    /**
     * Records a scenario run answered by the process processId.
     */
    public static void addUserRecord(ChatRequest chatRequest, String version, Long sessionId, String processId) {
        addRecord(chatRequest, version, sessionId, processId, 0L);
    }

    /**
     * Requests that are no scenario are not recorded; a failure is only logged.
     */
    private static void addRecord(ChatRequest chatRequest, String version, Long sessionId, String processId, Long ioContextId) {
        try {
            String scenario = scenario(chatRequest);
            IOScenarioCondition condition = condition(chatRequest, scenario);
            if (condition == null || sessionId == null) {
                return;
            }
            IOScenarioUserRecord record = new IOScenarioUserRecord();
            record.setSessionId(sessionId);
            record.setScenario(scenario);
            record.setVersion(version);
            record.setProcessId(processId);
            record.setIoContextId(ioContextId == null ? 0L : ioContextId);
            record.setScenarioCondition(condition);
            RECORD_SERVICE.addRecord(record);
        } catch (Exception e) {
            log.error("add io user record failed", e);
        }
    }

    /**
     * Command type of a command request, else null.
     */
    private static String scenario(ChatRequest chatRequest) {
        if (chatRequest == null || !ChatType.COMMAND.getValue().equalsIgnoreCase(chatRequest.getChatType())) {
            return null;
        }
        ChatCommand command = chatRequest.getCommand();
        return command == null || command.getType() == null ? null : command.getType().name();
    }

    /**
     * Condition of a scenario request; null for another request or unreadable content.
     */
    private static IOScenarioCondition condition(ChatRequest chatRequest, String scenario) {
        if (scenario == null || chatRequest.getCommand().getContent() == null || chatRequest.getCommand().getContent().isBlank()) {
            return null;
        }
        String content = chatRequest.getCommand().getContent();
        try {
            if (IOScenarioUserRecordServiceImpl.SCENARIO_FIN_RPT.equals(scenario)) {
                OneCompanyFinRpt rpt = JsonUtils.deserializeObject(content, OneCompanyFinRpt.class);
                if (rpt == null || isBlank(rpt.getStockCode()) || isBlank(rpt.getReportDate())) {
                    return null;
                }
                IOFinRptAnalysisCondition condition = new IOFinRptAnalysisCondition();
                condition.setStockCode(rpt.getStockCode());
                condition.setReportDate(rpt.getReportDate());
                return condition;
            }
            if (IOScenarioUserRecordServiceImpl.SCENARIO_FIN_RPT_PK.equals(scenario)) {
                TwoCompanyFinRptPk pk = JsonUtils.deserializeObject(content, TwoCompanyFinRptPk.class);
                if (pk == null || isBlank(pk.getStockCode1()) || isBlank(pk.getStockCode2()) || isBlank(pk.getReportDate())) {
                    return null;
                }
                IOFinRptPkCondition condition = new IOFinRptPkCondition();
                condition.setStockCode1(pk.getStockCode1());
                condition.setStockCode2(pk.getStockCode2());
                condition.setReportDate(pk.getReportDate());
                return condition;
            }
        } catch (Exception e) {
            log.error("cannot read the command content: {}", content, e);
        }
        return null;
    }

    private static String[] codes(IOScenarioCondition condition) {
        if (condition instanceof IOFinRptPkCondition) {
            IOFinRptPkCondition pk = (IOFinRptPkCondition) condition;
            return new String[]{pk.getStockCode1(), pk.getStockCode2()};
        }
        return new String[]{((IOFinRptAnalysisCondition) condition).getStockCode(), ""};
    }

    private static boolean isBlank(String text) {
        return text == null || text.isBlank();
    }
}
