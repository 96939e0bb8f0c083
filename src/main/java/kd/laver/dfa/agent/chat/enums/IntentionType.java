/*
 * Maps each chat intent to a lookup code, a localized display name, the ProcessEnum it dispatches
 * to, a callback handling config, a supportModal flag and a version. getEnumByCode turns an
 * incoming code string into a constant. getShowProcess then builds the step list to display for
 * that intent, or returns null. The private load methods create new Process and ProcessDetail
 * objects on each call, so every request gets its own list of PENDING steps. Steps are built in
 * display order from ProcessDetailType titles and codes, each with a fixed estimated time.
 */
package kd.laver.dfa.agent.chat.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.laver.dfa.common.chat.entity.CallBackHandleConfig;
import kd.laver.dfa.common.chat.entity.process.Process;
import kd.laver.dfa.common.chat.entity.process.ProcessDetail;
import kd.laver.dfa.common.chat.enums.StatusType;
import kd.laver.dfa.common.enums.ProcessEnum;
import kd.laver.dfa.common.request.MultiLangEnumBridgeCustom;

/**
 * Intent of a chat request. Each constant bundles a lookup code, a localized display name, the
 * ProcessEnum it dispatches to, its callback handling config, the supportModal flag and a version
 * string. ProcessEnum values and name resource keys are each shared by several constants, while
 * each code belongs to one constant.
 */
public enum IntentionType {
    /**
     * METRIC_ANALYSIS and REPORT_ITEM_ANALYSIS both dispatch to DFA_DATA_ANALYSIS, so they can be
     * told apart only by code or constant identity. Both use the five-argument constructor, so
     * supportModal is false, and getShowProcess returns null for both.
     */
    METRIC_ANALYSIS("METRIC", new MultiLangEnumBridgeCustom("指标分析","IntentionType_0","laver-dfa-service"), ProcessEnum.DFA_DATA_ANALYSIS, CallBackHandleConfig.defaultConfig(),"v1.0"),
    REPORT_ITEM_ANALYSIS("REPORT_ITEM", new MultiLangEnumBridgeCustom("报表项目","IntentionType_1","laver-dfa-service"), ProcessEnum.DFA_DATA_ANALYSIS, CallBackHandleConfig.defaultConfig(),"v1.0"),
    /**
     * REPORT_ANALYSIS is the only constant that dispatches to DFA_RPT_ANALYSIS. It has no case in
     * getShowProcess, so it shows no step list.
     */
    REPORT_ANALYSIS("REPORT_ANALYSIS", new MultiLangEnumBridgeCustom("报表分析","IntentionType_2","laver-dfa-service"), ProcessEnum.DFA_RPT_ANALYSIS, CallBackHandleConfig.defaultConfig(),"v1.0"),
    /**
     * Uses stepThinkConfig. getShowProcess builds it through loadFinacialAnalysisProcess: nine
     * steps, eight estimated at 5000 plus copy checking at 15000, for a total of 55000.
     */
    FINANCIAL_STATEMENTS_FULL_ANALYSIS("FINANCIAL_STATEMENTS", new MultiLangEnumBridgeCustom("三大报表全表分析","IntentionType_3","laver-dfa-service"), ProcessEnum.DFA_FINANCIAL_STATEMENTS, CallBackHandleConfig.stepThinkConfig(),"v1.0"),
    ABILITY_ANALYSIS("ABILITY_ANALYSIS", new MultiLangEnumBridgeCustom("能力分析","IntentionType_16","laver-dfa-service"), ProcessEnum.DFA_ABILITY_ANALYSIS, CallBackHandleConfig.defaultConfig(),"v1.0"),
    /**
     * The code equals the constant name here, but callers must still look up by code, because
     * several other constants use a different code.
     */
    LISTED_COMPANY_ABILITY_ANALYSIS("LISTED_COMPANY_ABILITY_ANALYSIS", new MultiLangEnumBridgeCustom("公司能力分析","IntentionType_17","laver-dfa-service"), ProcessEnum.DFA_LISTED_COMPANY_ABILITY_ANALYSIS, CallBackHandleConfig.defaultConfig(),"v1.0"),
    /**
     * The code FINANCIAL_HEALTH_ANALYSIS differs from the constant name.
     * getEnumByCode("FINANCIAL_HEALTH") therefore returns null, while
     * getEnumByCode("FINANCIAL_HEALTH_ANALYSIS") returns this constant. Its step list comes from
     * loadHealthProcess.
     */
    FINANCIAL_HEALTH("FINANCIAL_HEALTH_ANALYSIS", new MultiLangEnumBridgeCustom("财务健康评估","IntentionType_18","laver-dfa-service"), ProcessEnum.DFA_COMPREHENSIVE_HEALTH_ASSESSMENT, CallBackHandleConfig.stepThinkConfig(),"v1.0"),
    /**
     * First constant built with the six-argument constructor, with supportModal true. Every
     * constant from here through BENCHMARKING_ANALYSIS passes true, and every constant after it
     * gets false.
     */
    LISTED_COMPANY_FINANCIAL_ANALYSIS("LISTED_COMPANY", new MultiLangEnumBridgeCustom("上市公司三表分析","IntentionType_7","laver-dfa-service"), ProcessEnum.DFA_LISTED_COMPANY_FINANCIAL_ANALYSIS, CallBackHandleConfig.stepThinkConfig(),true,"v1.0"),
    /**
     * The three ONE_COMPANY variants each dispatch to their own ProcessEnum and all use
     * stepOnlyMessageConfig. In getShowProcess the annual and half-year variants get the two-step
     * dynamic process, and the quarterly variant gets the nine-step quarterly one.
     */
    ONE_COMPANY_FIN_RPT("ONE_COMPANY_FIN_RPT", new MultiLangEnumBridgeCustom("上市公司财报分析","IntentionType_8","laver-dfa-service"), ProcessEnum.ONE_COMPANY_FIN_RPT, CallBackHandleConfig.stepOnlyMessageConfig(),true,"v1.0"),
    ONE_COMPANY_FIN_RPT_QUART("ONE_COMPANY_FIN_RPT_QUART", new MultiLangEnumBridgeCustom("上市公司季度报分析","IntentionType_8","laver-dfa-service"), ProcessEnum.ONE_COMPANY_FIN_RPT_QUART, CallBackHandleConfig.stepOnlyMessageConfig(),true,"v1.0"),
    ONE_COMPANY_FIN_RPT_HALF("ONE_COMPANY_FIN_RPT_HALF", new MultiLangEnumBridgeCustom("上市公司半年报分析","IntentionType_8","laver-dfa-service"), ProcessEnum.ONE_COMPANY_FIN_RPT_HALF, CallBackHandleConfig.stepOnlyMessageConfig(),true,"v1.0"),
    /**
     * The three TWO_COMPANY variants mirror the ONE_COMPANY ones, but they use stepMessageConfig.
     * Their step lists are split the same way by getShowProcess: annual and half-year get the
     * two-step list, quarterly gets the nine-step list.
     */
    TWO_COMPANY_FIN_RPT_PK("TWO_COMPANY_FIN_RPT_PK", new MultiLangEnumBridgeCustom("上市公司财报pk","IntentionType_9","laver-dfa-service"), ProcessEnum.TWO_COMPANY_FIN_RPT_PK, CallBackHandleConfig.stepMessageConfig(),true,"v1.0"),
    TWO_COMPANY_FIN_RPT_PK_QUART("TWO_COMPANY_FIN_RPT_PK_QUART", new MultiLangEnumBridgeCustom("上市公司季度报pk","IntentionType_9","laver-dfa-service"), ProcessEnum.TWO_COMPANY_FIN_RPT_PK_QUART, CallBackHandleConfig.stepMessageConfig(),true,"v1.0"),
    TWO_COMPANY_FIN_RPT_PK_HALF("TWO_COMPANY_FIN_RPT_PK_HALF", new MultiLangEnumBridgeCustom("上市公司半年报pk","IntentionType_9","laver-dfa-service"), ProcessEnum.TWO_COMPANY_FIN_RPT_PK_HALF, CallBackHandleConfig.stepMessageConfig(),true,"v1.0"),
    /**
     * Uses stepMessageConfig with supportModal true. getShowProcess gives it the eight-step
     * comparison process, whose estimates sum to 51000.
     */
    FINANCIAL_COMPARISON("FINANCIAL_COMPARISON", new MultiLangEnumBridgeCustom("财报对比","IntentionType_10","laver-dfa-service"), ProcessEnum.DFA_FINANCIAL_COMPARISON, CallBackHandleConfig.stepMessageConfig(),true,"v1.0"),
    /**
     * supportModal is true, but there is no getShowProcess case, so a caller can get a
     * modal-capable intent whose show process is null.
     */
    BENCHMARKING_ANALYSIS("BENCHMARKING_ANALYSIS",  new MultiLangEnumBridgeCustom("对标分析","IntentionType_11","laver-dfa-service"), ProcessEnum.DFA_BENCHMARKING_ANALYSIS, CallBackHandleConfig.defaultConfig(),true,"v1.0"),
    /**
     * CHAT has no display steps: getShowProcess falls to its default and returns null.
     */
    CHAT("CHAT",  new MultiLangEnumBridgeCustom("闲聊","IntentionType_12","laver-dfa-service"), ProcessEnum.DFA_CHAT, CallBackHandleConfig.defaultConfig(),"v1.0"),
    /**
     * FRF_REPORT_GENERATE and FRF_AI_REWRITE each have their own ProcessEnum. Neither has a
     * getShowProcess case.
     */
    FRF_REPORT_GENERATE("FRF_REPORT_GENERATE",  new MultiLangEnumBridgeCustom("生成财务报告","IntentionType_13","laver-dfa-service"), ProcessEnum.FRF_REPORT_GENERATE, CallBackHandleConfig.defaultConfig(),"v1.0"),
    FRF_AI_REWRITE("FRF_AI_REWRITE",  new MultiLangEnumBridgeCustom("财务报告改写","IntentionType_14","laver-dfa-service"), ProcessEnum.FRF_AI_REWRITE, CallBackHandleConfig.defaultConfig(),"v1.0"),

    /**
     * From here to the end, nine constants share ProcessEnum.FRF_GENERATE_HTML. Dispatch based
     * only on getProcess() cannot tell them apart, so use getCode() or the constant itself where
     * the difference matters.
     */
    FRF_GENERATE_HTML("FRF_GENERATE_HTML",  new MultiLangEnumBridgeCustom("生产报告互动网页","IntentionType_15","laver-dfa-service"), ProcessEnum.FRF_GENERATE_HTML, CallBackHandleConfig.defaultConfig(),"v1.0"),
    FRF_APPENDANALYSIS("FRF_APPENDANALYSIS",  new MultiLangEnumBridgeCustom("报告工厂增加内容分析","IntentionType_15","laver-dfa-service"), ProcessEnum.FRF_GENERATE_HTML, CallBackHandleConfig.defaultConfig(),"v1.0"),

    /**
     * These five constants differ only in code and default display text. Process, config,
     * supportModal false and version are the same for all of them.
     */
    FRF_COST_ANALYSIS_REPORT("FRF_COST_ANALYSIS_REPORT",  new MultiLangEnumBridgeCustom("（数字董事会）成本分析报告","IntentionType_15","laver-dfa-service"), ProcessEnum.FRF_GENERATE_HTML, CallBackHandleConfig.defaultConfig(),"v1.0"),
    FRF_FINANCE_ANALYSIS_REPORT("FRF_FINANCE_ANALYSIS_REPORT",  new MultiLangEnumBridgeCustom("（数字董事会）财务分析报告","IntentionType_15","laver-dfa-service"), ProcessEnum.FRF_GENERATE_HTML, CallBackHandleConfig.defaultConfig(),"v1.0"),
    FRF_INCOMING_ANALYSIS_REPORT("FRF_INCOMING_ANALYSIS_REPORT",  new MultiLangEnumBridgeCustom("（数字董事会）收入分析报告","IntentionType_15","laver-dfa-service"), ProcessEnum.FRF_GENERATE_HTML, CallBackHandleConfig.defaultConfig(),"v1.0"),
    FRF_OPERATION_ANALYSIS_REPORT("FRF_OPERATION_ANALYSIS_REPORT",  new MultiLangEnumBridgeCustom("（数字董事会）经营分析报告","IntentionType_15","laver-dfa-service"), ProcessEnum.FRF_GENERATE_HTML, CallBackHandleConfig.defaultConfig(),"v1.0"),
    FRF_REPORT_FRAMEWORK_GENERATE("FRF_REPORT_FRAMEWORK_GENERATE",  new MultiLangEnumBridgeCustom("（数字董事会）报告框架生成","IntentionType_15","laver-dfa-service"), ProcessEnum.FRF_GENERATE_HTML, CallBackHandleConfig.defaultConfig(),"v1.0"),

    /**
     * FI_ANALYSIS_CHAT and FI_COMPARE_CHAT each have their own name key. They still dispatch to
     * FRF_GENERATE_HTML like the report constants above them.
     */
    FI_ANALYSIS_CHAT("FI_ANALYSIS_CHAT",  new MultiLangEnumBridgeCustom("财务解读追问","IntentionType_19","laver-dfa-service"), ProcessEnum.FRF_GENERATE_HTML, CallBackHandleConfig.defaultConfig(),"v1.0"),
    /**
     * The semicolon ends the constant list. A new constant goes before it and picks a constructor
     * by whether it needs supportModal true.
     */
    FI_COMPARE_CHAT("FI_COMPARE_CHAT",  new MultiLangEnumBridgeCustom("财务对比追问","IntentionType_20","laver-dfa-service"), ProcessEnum.FRF_GENERATE_HTML, CallBackHandleConfig.defaultConfig(),"v1.0");

    /**
     * Key matched by getEnumByCode. The lookup returns the first match in declaration order, so a
     * repeated code would make every later constant with that code unreachable by lookup.
     */
    private final String code;
    /**
     * Kept as the bridge object rather than a string; getName resolves the text on each call.
     */
    private final MultiLangEnumBridgeCustom name;
    /**
     * Target ProcessEnum. Several constants can share one value, so it does not identify an intent
     * on its own.
     */
    private final ProcessEnum process;
    /**
     * Comes from one of the four CallBackHandleConfig factory methods used in the constant list.
     */
    private final CallBackHandleConfig callBackHandleConfig;
    /**
     * false for all constants built with the five-argument constructor; set explicitly only by the
     * six-argument one.
     */
    private final boolean supportModal;
    /**
     * Every constant currently passes "v1.0".
     */
    private final String version;

    /**
     * Five-argument form. It fixes supportModal to false, which Java requires because every final
     * field must be assigned in each constructor.
     */
    IntentionType(String code, MultiLangEnumBridgeCustom name, ProcessEnum process, CallBackHandleConfig callBackHandleConfig,String version) {
        this.code = code;
        this.name = name;
        this.process = process;
        this.callBackHandleConfig = callBackHandleConfig;
        this.version = version;
        this.supportModal = false;
    }

    /**
     * Six-argument form, used by the constants that need supportModal true. Assignment order
     * differs from the other constructor but has no effect, since the fields do not depend on each
     * other.
     */
    IntentionType(String code, MultiLangEnumBridgeCustom name, ProcessEnum process, CallBackHandleConfig callBackHandleConfig,boolean supportModal,String version) {
        this.code = code;
        this.name = name;
        this.process = process;
        this.supportModal = supportModal;
        this.callBackHandleConfig = callBackHandleConfig;
        this.version = version;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        // Calls loadKDString on every invocation, so nothing is cached here and each call returns
        // whatever the bridge produces at that moment.
        return name.loadKDString();
    }

    public ProcessEnum getProcess() {
        return process;
    }

    public CallBackHandleConfig getCallBackHandleConfig() {
        return callBackHandleConfig;
    }

    public boolean isSupportModal() {
        return supportModal;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose code equals the
     * argument. It returns null when nothing matches. A null argument also gives null, because
     * every constant's code is non-null.
     */
    public static IntentionType getEnumByCode(String code){
        // values() returns a new array on each call, and the loop is a linear scan over all 28
        // constants.
        for (IntentionType intentionType : IntentionType.values()) {
            // Exact, case-sensitive comparison: "CHAT" matches CHAT, but "chat" or " CHAT" fall
            // through to null.
            if (intentionType.getCode().equals(code)) {
                return intentionType;
            }
        }
        // Callers must handle this null for unknown codes.
        return null;
    }

    /**
     * 获取对应的流程
     *
     * @return 对应的流程
     */
    public Process getShowProcess() {
        // Chooses a builder by constant. Each call creates a new Process, so one request can
        // change step statuses without touching the list another request received.
        switch (this) {
            case FINANCIAL_HEALTH:
                return this.loadHealthProcess();
            case FINANCIAL_STATEMENTS_FULL_ANALYSIS:
                return this.loadFinacialAnalysisProcess();
            case LISTED_COMPANY_FINANCIAL_ANALYSIS:
                return this.loadListedCompanyFinancialAnalysisProcess();
            case FINANCIAL_COMPARISON:
                return this.loadFinacialComparisonProcess();
            case TWO_COMPANY_FIN_RPT_PK:
            case ONE_COMPANY_FIN_RPT:
            case ONE_COMPANY_FIN_RPT_HALF:
            case TWO_COMPANY_FIN_RPT_PK_HALF:
                // The four non-quarterly one-company and two-company variants share the two-step
                // dynamic list: planning at 3000, then copy checking at 30000.
                return this.loadDynamicAnalysisProcess();
            case ONE_COMPANY_FIN_RPT_QUART:
            case TWO_COMPANY_FIN_RPT_PK_QUART:
                // The quarterly variants get ANALYSIS_PLANNING followed by eight QUART_MESSAGE
                // steps, nine steps in total at 3000 each, for 27000.
                return this.loadDynamicAnalysisProcessForQuart();
            default:
                // Covers the 18 constants without a case above, including every FRF, FI, CHAT and
                // ability intent. Callers must check for null before reading details.
                return null;
        }
    }


    /**
     * 加载上市公司动态分析流程
     */
    private Process loadDynamicAnalysisProcess(){
        // Two steps whose estimates sum to 3000 + 30000 = 33000.
        List<ProcessDetail> processDetails = new ArrayList<>();

        // 分析规划
        ProcessDetail analysisPlanning = new ProcessDetail();
        analysisPlanning.setTitle(ProcessDetailType.ANALYSIS_PLANNING.getTitle());
        analysisPlanning.setType(ProcessDetailType.ANALYSIS_PLANNING.getCode());
        // Planning is estimated at a tenth of the copy checking step that follows.
        analysisPlanning.setEstimatedTime(3000);
        analysisPlanning.setStatus(StatusType.PENDING.getValue());
        // Each detail gets its own new list, so adding to one step's list does not change
        // another's.
        analysisPlanning.setList(new ArrayList<>());
        processDetails.add(analysisPlanning);


        // 文案校对
        ProcessDetail copyChecking = new ProcessDetail();
        copyChecking.setTitle(ProcessDetailType.COPY_CHECKING.getTitle());
        copyChecking.setType(ProcessDetailType.COPY_CHECKING.getCode());
        // The final step carries most of the total estimate: 30000 of 33000.
        copyChecking.setEstimatedTime(30000);
        copyChecking.setStatus(StatusType.PENDING.getValue());
        copyChecking.setList(new ArrayList<>());
        processDetails.add(copyChecking);

        Process process = new Process();
        // The list order is the display order, so planning must be added before copy checking.
        process.setDetails(processDetails);
        return process;
    }


    /**
     * Builds every step through createProcessDetail, so all nine share the same 3000 estimate,
     * PENDING status and an empty list of their own.
     */
    private Process loadDynamicAnalysisProcessForQuart() {
        List<ProcessDetail> processDetails = new ArrayList<>();

        // 分析规划
        processDetails.add(createProcessDetail(ProcessDetailType.ANALYSIS_PLANNING));
        // QUART_MESSAGE1 to QUART_MESSAGE8 are added in numeric order after planning, and that
        // order is the display order. Moving or removing a line here changes the sequence the
        // client sees.
        processDetails.add(createProcessDetail(ProcessDetailType.QUART_MESSAGE1));
        processDetails.add(createProcessDetail(ProcessDetailType.QUART_MESSAGE2));
        processDetails.add(createProcessDetail(ProcessDetailType.QUART_MESSAGE3));
        processDetails.add(createProcessDetail(ProcessDetailType.QUART_MESSAGE4));
        processDetails.add(createProcessDetail(ProcessDetailType.QUART_MESSAGE5));
        processDetails.add(createProcessDetail(ProcessDetailType.QUART_MESSAGE6));
        processDetails.add(createProcessDetail(ProcessDetailType.QUART_MESSAGE7));
        processDetails.add(createProcessDetail(ProcessDetailType.QUART_MESSAGE8));

        Process process = new Process();
        process.setDetails(processDetails);
        return process;
    }

    /**
     * Shared factory for one PENDING step with a fixed estimate of 3000. A step that needs another
     * estimate has to be built by hand, as the other builders do.
     */
    private ProcessDetail createProcessDetail(ProcessDetailType type) {
        ProcessDetail detail = new ProcessDetail();
        detail.setTitle(type.getTitle());
        detail.setType(type.getCode());
        detail.setEstimatedTime(3000);
        detail.setStatus(StatusType.PENDING.getValue());
        // A new ArrayList per call means no two details share a list instance.
        detail.setList(new ArrayList<>());
        return detail;
    }

    /**
     * 财务对比流程
     *
     * @return 流程
     */
    private Process loadFinacialComparisonProcess() {
        // Eight steps. The first seven estimate 3000 and the last 30000, giving 7 × 3000 + 30000 =
        // 51000. Planning uses HEALTH_ANALYSIS_PLANNING, not ANALYSIS_PLANNING. Product structure
        // analysis appears twice as two distinct types, PRODUCT_STRUCTURE_ANALYSIS_1 and
        // PRODUCT_STRUCTURE_ANALYSIS_2, with REPORT_GENERATION_2 between them.
        List<ProcessDetail> processDetails = new ArrayList<>();

        // 分析规划
        ProcessDetail analysisPlanning = new ProcessDetail();
        analysisPlanning.setTitle(ProcessDetailType.HEALTH_ANALYSIS_PLANNING.getTitle());
        analysisPlanning.setType(ProcessDetailType.HEALTH_ANALYSIS_PLANNING.getCode());
        analysisPlanning.setEstimatedTime(3000);
        analysisPlanning.setStatus(StatusType.PENDING.getValue());
        analysisPlanning.setList(new ArrayList<>());
        processDetails.add(analysisPlanning);

        // 数据分析
        ProcessDetail dataAnalysis = new ProcessDetail();
        dataAnalysis.setTitle(ProcessDetailType.DATA_ANALYSIS.getTitle());
        dataAnalysis.setType(ProcessDetailType.DATA_ANALYSIS.getCode());
        dataAnalysis.setEstimatedTime(3000);
        dataAnalysis.setStatus(StatusType.PENDING.getValue());
        dataAnalysis.setList(new ArrayList<>());
        processDetails.add(dataAnalysis);

        // 行业专家
        ProcessDetail industryExpert = new ProcessDetail();
        industryExpert.setTitle(ProcessDetailType.INDUSTRY_EXPERT.getTitle());
        industryExpert.setType(ProcessDetailType.INDUSTRY_EXPERT.getCode());
        industryExpert.setEstimatedTime(3000);
        industryExpert.setStatus(StatusType.PENDING.getValue());
        industryExpert.setList(new ArrayList<>());
        processDetails.add(industryExpert);

        // 初版报告生成
        ProcessDetail reportGeneration1 = new ProcessDetail();
        reportGeneration1.setTitle(ProcessDetailType.REPORT_GENERATION_1.getTitle());
        reportGeneration1.setType(ProcessDetailType.REPORT_GENERATION_1.getCode());
        reportGeneration1.setEstimatedTime(3000);
        reportGeneration1.setStatus(StatusType.PENDING.getValue());
        reportGeneration1.setList(new ArrayList<>());
        processDetails.add(reportGeneration1);

        // 分析经营表现
        ProcessDetail financialPerformanceAnalysis = new ProcessDetail();
        financialPerformanceAnalysis.setTitle(ProcessDetailType.FINANCIAL_PERFORMANCE_ANALYSIS.getTitle());
        financialPerformanceAnalysis.setType(ProcessDetailType.FINANCIAL_PERFORMANCE_ANALYSIS.getCode());
        financialPerformanceAnalysis.setEstimatedTime(3000);
        financialPerformanceAnalysis.setStatus(StatusType.PENDING.getValue());
        financialPerformanceAnalysis.setList(new ArrayList<>());
        processDetails.add(financialPerformanceAnalysis);

        // 产品结构分析 (第一次)
        ProcessDetail productStructureAnalysis1 = new ProcessDetail();
        productStructureAnalysis1.setTitle(ProcessDetailType.PRODUCT_STRUCTURE_ANALYSIS_1.getTitle());
        productStructureAnalysis1.setType(ProcessDetailType.PRODUCT_STRUCTURE_ANALYSIS_1.getCode());
        productStructureAnalysis1.setEstimatedTime(3000);
        productStructureAnalysis1.setStatus(StatusType.PENDING.getValue());
        productStructureAnalysis1.setList(new ArrayList<>());
        processDetails.add(productStructureAnalysis1);

        // 撰写分析报告 (第二次)
        ProcessDetail reportGeneration2 = new ProcessDetail();
        reportGeneration2.setTitle(ProcessDetailType.REPORT_GENERATION_2.getTitle());
        reportGeneration2.setType(ProcessDetailType.REPORT_GENERATION_2.getCode());
        reportGeneration2.setEstimatedTime(3000);
        reportGeneration2.setStatus(StatusType.PENDING.getValue());
        reportGeneration2.setList(new ArrayList<>());
        processDetails.add(reportGeneration2);

        // 产品结构分析 (第二次)
        ProcessDetail productStructureAnalysis2 = new ProcessDetail();
        productStructureAnalysis2.setTitle(ProcessDetailType.PRODUCT_STRUCTURE_ANALYSIS_2.getTitle());
        productStructureAnalysis2.setType(ProcessDetailType.PRODUCT_STRUCTURE_ANALYSIS_2.getCode());
        productStructureAnalysis2.setEstimatedTime(3000);
        productStructureAnalysis2.setStatus(StatusType.PENDING.getValue());
        productStructureAnalysis2.setList(new ArrayList<>());
        processDetails.add(productStructureAnalysis2);

        // 分析报告生成
        ProcessDetail reportGeneration3 = new ProcessDetail();
        reportGeneration3.setTitle(ProcessDetailType.REPORT_GENERATION_3.getTitle());
        reportGeneration3.setType(ProcessDetailType.REPORT_GENERATION_3.getCode());
        reportGeneration3.setEstimatedTime(30000);
        reportGeneration3.setStatus(StatusType.PENDING.getValue());
        reportGeneration3.setList(new ArrayList<>());
        processDetails.add(reportGeneration3);

        // Wraps the eight details with setDetails. The list is mutable, so a caller may add or
        // update steps afterwards.
        Process process = new Process();
        process.setDetails(processDetails);
        return process;
    }

    private Process loadDemoProcess() {
        Process process = new Process();
        List<ProcessDetail> details = Arrays.asList(
                new ProcessDetail("分析规划", "analysis_planning", 3000),
                new ProcessDetail("核心指标分析", "mock_agent1", 3000),
                new ProcessDetail("盈利能力分析", "mock_agent2", 3000),
                new ProcessDetail("成长能力分析", "mock_agent3", 3000),
                new ProcessDetail("费用分析", "mock_agent4", 3000),
                new ProcessDetail("人效分析", "mock_agent5", 3000),
                new ProcessDetail("文档生成", "copy_checking", 3000)
        );
        process.setDetails(details);
        return process;
    }

    /**
     * 多公司PK流程
     *
     * @return 流程
     */
    private Process loadTwoCompanyFinRptPkProcess() {
        List<ProcessDetail> processDetails = new ArrayList<>();

        // 分析规划
        ProcessDetail analysisPlanning = new ProcessDetail();
        analysisPlanning.setTitle(ProcessDetailType.ANALYSIS_PLANNING.getTitle());
        analysisPlanning.setType(ProcessDetailType.ANALYSIS_PLANNING.getCode());
        analysisPlanning.setEstimatedTime(3000);
        analysisPlanning.setStatus(StatusType.PENDING.getValue());
        analysisPlanning.setList(new ArrayList<>());
        processDetails.add(analysisPlanning);

        ProcessDetail healthCopyChecking = new ProcessDetail();
        healthCopyChecking.setTitle(ProcessDetailType.HEALTH_COPY_CHECKING.getTitle());
        healthCopyChecking.setType(ProcessDetailType.HEALTH_COPY_CHECKING.getCode());
        healthCopyChecking.setEstimatedTime(3000);
        healthCopyChecking.setStatus(StatusType.PENDING.getValue());
        healthCopyChecking.setList(new ArrayList<>());
        processDetails.add(healthCopyChecking);


        // 文案校对
        ProcessDetail copyChecking = new ProcessDetail();
        copyChecking.setTitle(ProcessDetailType.COPY_CHECKING.getTitle());
        copyChecking.setType(ProcessDetailType.COPY_CHECKING.getCode());
        copyChecking.setEstimatedTime(30000);
        copyChecking.setStatus(StatusType.PENDING.getValue());
        copyChecking.setList(new ArrayList<>());
        processDetails.add(copyChecking);

        Process process = new Process();
        process.setDetails(processDetails);
        return process;
    }
    /**
     * 上市公司三表分析流程
     *
     * @return 流程
     */
    private Process loadListedCompanyFinancialAnalysisProcess() {
        // Nine steps in the same order and with the same estimates as loadFinacialAnalysisProcess:
        // eight at 5000 and copy checking at 15000, for a total of 55000. Because it is a separate
        // copy, a change to one list does not reach the other.
        List<ProcessDetail> processDetails = new ArrayList<>();

        // 分析规划
        ProcessDetail analysisPlanning = new ProcessDetail();
        analysisPlanning.setTitle(ProcessDetailType.ANALYSIS_PLANNING.getTitle());
        analysisPlanning.setType(ProcessDetailType.ANALYSIS_PLANNING.getCode());
        // Every step before copy checking is estimated at 5000, unlike the 3000 used by the
        // dynamic and comparison builders.
        analysisPlanning.setEstimatedTime(5000);
        analysisPlanning.setStatus(StatusType.PENDING.getValue());
        processDetails.add(analysisPlanning);

        // 数据分析
        ProcessDetail dataAnalysis = new ProcessDetail();
        dataAnalysis.setTitle(ProcessDetailType.DATA_ANALYSIS.getTitle());
        dataAnalysis.setType(ProcessDetailType.DATA_ANALYSIS.getCode());
        dataAnalysis.setEstimatedTime(5000);
        dataAnalysis.setStatus(StatusType.PENDING.getValue());
        processDetails.add(dataAnalysis);

        // 行业专家
        ProcessDetail industryExpert = new ProcessDetail();
        industryExpert.setTitle(ProcessDetailType.INDUSTRY_EXPERT.getTitle());
        industryExpert.setType(ProcessDetailType.INDUSTRY_EXPERT.getCode());
        industryExpert.setEstimatedTime(5000);
        industryExpert.setStatus(StatusType.PENDING.getValue());
        processDetails.add(industryExpert);

        // 资产负债表解读
        ProcessDetail balanceSheetInterpretation = new ProcessDetail();
        balanceSheetInterpretation.setTitle(ProcessDetailType.BALANCE_SHEET_ANALYSIS.getTitle());
        balanceSheetInterpretation.setType(ProcessDetailType.BALANCE_SHEET_ANALYSIS.getCode());
        balanceSheetInterpretation.setEstimatedTime(5000);
        balanceSheetInterpretation.setStatus(StatusType.PENDING.getValue());
        processDetails.add(balanceSheetInterpretation);

        // 利润表分析
        ProcessDetail incomeStatementInterpretation = new ProcessDetail();
        incomeStatementInterpretation.setTitle(ProcessDetailType.INCOME_STATEMENT_ANALYSIS.getTitle());
        incomeStatementInterpretation.setType(ProcessDetailType.INCOME_STATEMENT_ANALYSIS.getCode());
        incomeStatementInterpretation.setEstimatedTime(5000);
        incomeStatementInterpretation.setStatus(StatusType.PENDING.getValue());
        processDetails.add(incomeStatementInterpretation);

        // 现金流量表分析
        ProcessDetail cashFlowStatementInterpretation = new ProcessDetail();
        cashFlowStatementInterpretation.setTitle(ProcessDetailType.CASH_FLOW_STATEMENT_ANALYSIS.getTitle());
        cashFlowStatementInterpretation.setType(ProcessDetailType.CASH_FLOW_STATEMENT_ANALYSIS.getCode());
        cashFlowStatementInterpretation.setEstimatedTime(5000);
        cashFlowStatementInterpretation.setStatus(StatusType.PENDING.getValue());
        processDetails.add(cashFlowStatementInterpretation);

        // 表间钩稽分析
        ProcessDetail interTableReconciliationAnalysis = new ProcessDetail();
        // The three-table link step comes after all three single-statement steps, so it must stay
        // after them in the list.
        interTableReconciliationAnalysis.setTitle(ProcessDetailType.THREE_TABLE_LINK.getTitle());
        interTableReconciliationAnalysis.setType(ProcessDetailType.THREE_TABLE_LINK.getCode());
        interTableReconciliationAnalysis.setEstimatedTime(5000);
        interTableReconciliationAnalysis.setStatus(StatusType.PENDING.getValue());
        processDetails.add(interTableReconciliationAnalysis);

        // 风险预警
        ProcessDetail riskWarning = new ProcessDetail();
        riskWarning.setTitle(ProcessDetailType.RISK_WARNING.getTitle());
        riskWarning.setType(ProcessDetailType.RISK_WARNING.getCode());
        riskWarning.setEstimatedTime(5000);
        riskWarning.setStatus(StatusType.PENDING.getValue());
        processDetails.add(riskWarning);

        // 文案校对
        ProcessDetail copyChecking = new ProcessDetail();
        copyChecking.setTitle(ProcessDetailType.COPY_CHECKING.getTitle());
        copyChecking.setType(ProcessDetailType.COPY_CHECKING.getCode());
        // The final copy check is estimated at three times any earlier step here.
        copyChecking.setEstimatedTime(15000);
        copyChecking.setStatus(StatusType.PENDING.getValue());
        processDetails.add(copyChecking);

        // Passes the list to the Process constructor instead of calling setDetails as the dynamic
        // and comparison builders do.
        return new Process(processDetails);
    }

    /**
     * 三大报表分析流程
     *
     * @return 流程
     */
    private Process loadFinacialAnalysisProcess() {
        // Serves FINANCIAL_STATEMENTS_FULL_ANALYSIS. Its step types and estimates match
        // loadListedCompanyFinancialAnalysisProcess: 8 × 5000 + 15000 = 55000.
        List<ProcessDetail> processDetails = new ArrayList<>();

        // 分析规划
        ProcessDetail analysisPlanning = new ProcessDetail();
        analysisPlanning.setTitle(ProcessDetailType.ANALYSIS_PLANNING.getTitle());
        analysisPlanning.setType(ProcessDetailType.ANALYSIS_PLANNING.getCode());
        analysisPlanning.setEstimatedTime(5000);
        analysisPlanning.setStatus(StatusType.PENDING.getValue());
        processDetails.add(analysisPlanning);

        // 数据分析
        ProcessDetail dataAnalysis = new ProcessDetail();
        dataAnalysis.setTitle(ProcessDetailType.DATA_ANALYSIS.getTitle());
        dataAnalysis.setType(ProcessDetailType.DATA_ANALYSIS.getCode());
        dataAnalysis.setEstimatedTime(5000);
        dataAnalysis.setStatus(StatusType.PENDING.getValue());
        processDetails.add(dataAnalysis);

        // 行业专家
        ProcessDetail industryExpert = new ProcessDetail();
        industryExpert.setTitle(ProcessDetailType.INDUSTRY_EXPERT.getTitle());
        industryExpert.setType(ProcessDetailType.INDUSTRY_EXPERT.getCode());
        industryExpert.setEstimatedTime(5000);
        industryExpert.setStatus(StatusType.PENDING.getValue());
        processDetails.add(industryExpert);

        // 资产负债表解读
        ProcessDetail balanceSheetInterpretation = new ProcessDetail();
        balanceSheetInterpretation.setTitle(ProcessDetailType.BALANCE_SHEET_ANALYSIS.getTitle());
        balanceSheetInterpretation.setType(ProcessDetailType.BALANCE_SHEET_ANALYSIS.getCode());
        balanceSheetInterpretation.setEstimatedTime(5000);
        balanceSheetInterpretation.setStatus(StatusType.PENDING.getValue());
        processDetails.add(balanceSheetInterpretation);

        // 利润表分析
        ProcessDetail incomeStatementInterpretation = new ProcessDetail();
        incomeStatementInterpretation.setTitle(ProcessDetailType.INCOME_STATEMENT_ANALYSIS.getTitle());
        incomeStatementInterpretation.setType(ProcessDetailType.INCOME_STATEMENT_ANALYSIS.getCode());
        incomeStatementInterpretation.setEstimatedTime(5000);
        incomeStatementInterpretation.setStatus(StatusType.PENDING.getValue());
        processDetails.add(incomeStatementInterpretation);

        // 现金流量表分析
        ProcessDetail cashFlowStatementInterpretation = new ProcessDetail();
        cashFlowStatementInterpretation.setTitle(ProcessDetailType.CASH_FLOW_STATEMENT_ANALYSIS.getTitle());
        cashFlowStatementInterpretation.setType(ProcessDetailType.CASH_FLOW_STATEMENT_ANALYSIS.getCode());
        cashFlowStatementInterpretation.setEstimatedTime(5000);
        cashFlowStatementInterpretation.setStatus(StatusType.PENDING.getValue());
        processDetails.add(cashFlowStatementInterpretation);

        // 表间钩稽分析
        ProcessDetail interTableReconciliationAnalysis = new ProcessDetail();
        interTableReconciliationAnalysis.setTitle(ProcessDetailType.THREE_TABLE_LINK.getTitle());
        interTableReconciliationAnalysis.setType(ProcessDetailType.THREE_TABLE_LINK.getCode());
        interTableReconciliationAnalysis.setEstimatedTime(5000);
        interTableReconciliationAnalysis.setStatus(StatusType.PENDING.getValue());
        processDetails.add(interTableReconciliationAnalysis);

        // 风险预警
        ProcessDetail riskWarning = new ProcessDetail();
        riskWarning.setTitle(ProcessDetailType.RISK_WARNING.getTitle());
        riskWarning.setType(ProcessDetailType.RISK_WARNING.getCode());
        riskWarning.setEstimatedTime(5000);
        riskWarning.setStatus(StatusType.PENDING.getValue());
        processDetails.add(riskWarning);

        // 文案校对
        ProcessDetail copyChecking = new ProcessDetail();
        copyChecking.setTitle(ProcessDetailType.COPY_CHECKING.getTitle());
        copyChecking.setType(ProcessDetailType.COPY_CHECKING.getCode());
        // As in the listed-company builder, the final step is the longest at 15000.
        copyChecking.setEstimatedTime(15000);
        copyChecking.setStatus(StatusType.PENDING.getValue());
        processDetails.add(copyChecking);

        // The list is handed to the Process constructor.
        return new Process(processDetails);
    }

    /**
     * 财务健康评估流程
     *
     * @return 流程
     */
    private Process loadHealthProcess() {
        // Serves FINANCIAL_HEALTH. All nine steps use HEALTH_ types: planning, indicator
        // calculation, six evaluations and copy checking. The total estimate is 8 × 5000 + 3000 =
        // 43000.
        List<ProcessDetail> processDetails = new ArrayList<>();

        // 分析规划
        ProcessDetail healthAnalysisPlanning = new ProcessDetail();
        healthAnalysisPlanning.setTitle(ProcessDetailType.HEALTH_ANALYSIS_PLANNING.getTitle());
        healthAnalysisPlanning.setType(ProcessDetailType.HEALTH_ANALYSIS_PLANNING.getCode());
        healthAnalysisPlanning.setEstimatedTime(5000);
        healthAnalysisPlanning.setStatus(StatusType.PENDING.getValue());
        processDetails.add(healthAnalysisPlanning);

        // 财务指标计算
        ProcessDetail healthFinancialIndicatorCalculation = new ProcessDetail();
        // Indicator calculation comes right after planning and before the six evaluation steps.
        healthFinancialIndicatorCalculation.setTitle(ProcessDetailType.HEALTH_FINANCIAL_INDICATOR_CALCULATION.getTitle());
        healthFinancialIndicatorCalculation.setType(ProcessDetailType.HEALTH_FINANCIAL_INDICATOR_CALCULATION.getCode());
        healthFinancialIndicatorCalculation.setEstimatedTime(5000);
        healthFinancialIndicatorCalculation.setStatus(StatusType.PENDING.getValue());
        processDetails.add(healthFinancialIndicatorCalculation);

        // 盈利能力评估
        ProcessDetail healthProfitabilityEvaluation = new ProcessDetail();
        healthProfitabilityEvaluation.setTitle(ProcessDetailType.HEALTH_PROFITABILITY_EVALUATION.getTitle());
        healthProfitabilityEvaluation.setType(ProcessDetailType.HEALTH_PROFITABILITY_EVALUATION.getCode());
        healthProfitabilityEvaluation.setEstimatedTime(5000);
        healthProfitabilityEvaluation.setStatus(StatusType.PENDING.getValue());
        processDetails.add(healthProfitabilityEvaluation);

        // 资产质量评估
        ProcessDetail healthAssetQualityEvaluation = new ProcessDetail();
        healthAssetQualityEvaluation.setTitle(ProcessDetailType.HEALTH_ASSET_QUALITY_EVALUATION.getTitle());
        healthAssetQualityEvaluation.setType(ProcessDetailType.HEALTH_ASSET_QUALITY_EVALUATION.getCode());
        healthAssetQualityEvaluation.setEstimatedTime(5000);
        healthAssetQualityEvaluation.setStatus(StatusType.PENDING.getValue());
        processDetails.add(healthAssetQualityEvaluation);

        // 营运能力评估
        ProcessDetail healthOperationalCapabilityEvaluation = new ProcessDetail();
        healthOperationalCapabilityEvaluation.setTitle(ProcessDetailType.HEALTH_OPERATIONAL_CAPABILITY_EVALUATION.getTitle());
        healthOperationalCapabilityEvaluation.setType(ProcessDetailType.HEALTH_OPERATIONAL_CAPABILITY_EVALUATION.getCode());
        healthOperationalCapabilityEvaluation.setEstimatedTime(5000);
        healthOperationalCapabilityEvaluation.setStatus(StatusType.PENDING.getValue());
        processDetails.add(healthOperationalCapabilityEvaluation);

        // 现金获取能力评估
        ProcessDetail healthCashAcquisitionCapabilityEvaluation = new ProcessDetail();
        healthCashAcquisitionCapabilityEvaluation.setTitle(ProcessDetailType.HEALTH_CASH_ACQUISITION_CAPABILITY_EVALUATION.getTitle());
        healthCashAcquisitionCapabilityEvaluation.setType(ProcessDetailType.HEALTH_CASH_ACQUISITION_CAPABILITY_EVALUATION.getCode());
        healthCashAcquisitionCapabilityEvaluation.setEstimatedTime(5000);
        healthCashAcquisitionCapabilityEvaluation.setStatus(StatusType.PENDING.getValue());
        processDetails.add(healthCashAcquisitionCapabilityEvaluation);

        // 成长能力评估
        ProcessDetail healthGrowthCapabilityEvaluation = new ProcessDetail();
        healthGrowthCapabilityEvaluation.setTitle(ProcessDetailType.HEALTH_GROWTH_CAPABILITY_EVALUATION.getTitle());
        healthGrowthCapabilityEvaluation.setType(ProcessDetailType.HEALTH_GROWTH_CAPABILITY_EVALUATION.getCode());
        healthGrowthCapabilityEvaluation.setEstimatedTime(5000);
        healthGrowthCapabilityEvaluation.setStatus(StatusType.PENDING.getValue());
        processDetails.add(healthGrowthCapabilityEvaluation);
        // 偿债能力评估
        ProcessDetail healthSolvencyEvaluation  = new ProcessDetail();
        // Solvency is the last of the six evaluations; copy checking follows it.
        healthSolvencyEvaluation.setTitle(ProcessDetailType.HEALTH_SOLVENCY_EVALUATION.getTitle());
        healthSolvencyEvaluation.setType(ProcessDetailType.HEALTH_SOLVENCY_EVALUATION.getCode());
        healthSolvencyEvaluation.setEstimatedTime(5000);
        healthSolvencyEvaluation.setStatus(StatusType.PENDING.getValue());
        processDetails.add(healthSolvencyEvaluation);

        // 文案校对
        ProcessDetail healthCopyChecking = new ProcessDetail();
        healthCopyChecking.setTitle(ProcessDetailType.HEALTH_COPY_CHECKING.getTitle());
        healthCopyChecking.setType(ProcessDetailType.HEALTH_COPY_CHECKING.getCode());
        // Unlike the other builders, the closing copy check here is shorter than the steps before
        // it: 3000 against 5000.
        healthCopyChecking.setEstimatedTime(3000);
        healthCopyChecking.setStatus(StatusType.PENDING.getValue());
        processDetails.add(healthCopyChecking);

        // Returns a new Process each time, so health status updates stay with one request.
        return new Process(processDetails);
    }
}
