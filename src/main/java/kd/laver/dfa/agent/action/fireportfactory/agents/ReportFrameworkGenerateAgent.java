/*
 * Runs a two-stage LLM flow for financial report outlines. First it puts the user's payload into
 * an intent-analysis prompt and waits for a synchronous model reply. Then it wraps that reply into
 * a second user prompt and starts an asynchronous call, handing over callBackInfo, which names a
 * callback service and method; run itself returns nothing. Both calls use the prompt id that
 * getPromptId looks up in gai_prompt, and it runs that query anew each time it is called.
 */
package kd.laver.dfa.agent.action.fireportfactory.agents;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.laver.dfa.common.chat.entity.ChatContext;
import kd.laver.dfa.common.entity.json.JsonObject;
import kd.laver.dfa.common.llm.CosmicGaiServiceHelper;

public class ReportFrameworkGenerateAgent {

    public void run(ChatContext context) {
        // The payload is used as plain text; the String.replace below throws NullPointerException
        // if it is null.
        String userInput = context.getChatRequest().getPayload();
        String sysPromptTemplate = "你是一位专业的财务分析师助手。请分析用户的需求，识别他们想要的财务报告类型和目的。\n" +
                "\n" +
                "请按照以下步骤进行分析：\n" +
                "\n" +
                "### 步骤1：需求解析\n" +
                "分析用户输入，提取以下关键信息：\n" +
                "- 报告目的（内部管理/外部披露/投资决策/绩效评估等）\n" +
                "- 目标受众（管理层/投资者/债权人/监管机构等）\n" +
                "- 时间范围（月度/季度/年度/特定期间）\n" +
                "- 行业类型（制造业/服务业/金融业/科技业等）\n" +
                "- 公司规模（初创/中小企业/大型企业/上市公司）\n" +
                "\n" +
                "### 步骤2：报告类型判断\n" +
                "根据提取的信息，判断用户需要的报告类型：\n" +
                "A. 基础财务报表（资产负债表、利润表、现金流量表）\n" +
                "B. 管理报告（预算分析、成本分析、KPI仪表板）\n" +
                "C. 专项报告（投资分析、并购尽调、风险评估）\n" +
                "D. 合规报告（审计报告、税务报告、监管报告）\n" +
                "E. 战略分析（财务建模、敏感性分析、情景分析）\n" +
                "\n" +
                "### 步骤3：输出格式\n" +
                "请按以下格式输出分析结果：\n" +
                "\n" +
                "**意图识别结果：**\n" +
                "- 报告目的：[具体目的]\n" +
                "- 目标受众：[主要受众]\n" +
                "- 时间范围：[时间周期]\n" +
                "- 行业特征：[行业类型及特点]\n" +
                "- 公司规模：[规模级别]\n" +
                "- 报告类型：[选择的类型A-E]\n" +
                "- 特殊要求：[如有特殊需求请列出]\n" +
                "\n" +
                "用户输入：%userInput";
        // Replaces every occurrence of the %userInput placeholder, which appears only at the end
        // of the template.
        String sysPrompt = sysPromptTemplate.replace("%userInput", userInput);
        // Blocks until the model answers. The double-brace map is an anonymous LinkedHashMap
        // subclass filled in its instance initializer. It passes the filled template as the prompt
        // variable, while the first argument is only a short instruction.
        String userNeed = CosmicGaiServiceHelper.syncCallLlm("请为我识别用户的分析意图", getPromptId(), new LinkedHashMap<String, Object>() {
            {
                put("prompt", sysPrompt);
            }
        });
        // Describes the callback target sent with the asynchronous call: cloud id, app id, service
        // name and method name.
        JsonObject callBackInfo = new JsonObject();
        callBackInfo.put("cloudId", "laver");
        callBackInfo.put("appId", "dfa");
        callBackInfo.put("serviceName", "FRFReportFrameworkCallbackService");
        callBackInfo.put("methodName", "onCallback");
        Map<String, String> varParams = new HashMap<>();
        // As in the first call, the rules travel as the prompt variable; here they are the
        // outline-generation instructions, while the analysis result goes in the user prompt.
        varParams.put("prompt", "# 财务报告大纲生成提示词\n" +
                "\n" +
                "请根据用户输入的需求，生成一份财务报告大纲。大纲需要遵循以下格式要求：\n" +
                "\n" +
                "## 格式要求\n" +
                "- 使用标准Markdown格式\n" +
                "- 章节层级使用#符号表示：\n" +
                "  - 一级标题：# 章节名\n" +
                "  - 二级标题：## 子章节名  \n" +
                "  - 三级标题：### 具体内容项\n" +
                "  - 四级标题：#### 详细分析点\n" +
                "- 每个章节下包含具体的分析要点和数据展示项\n" +
                "- 保持逻辑结构清晰，便于前端解析渲染\n" +
                "\n" +
                "## 生成规则\n" +
                "1. 根据用户指定的报告类型（年报、季报、月报等）调整章节深度\n" +
                "2. 根据用户提及的重点关注领域增加相应章节\n" +
                "3. 确保每个章节都有明确的分析目的和数据支撑点\n" +
                "4. 包含必要的财务分析维度（盈利能力、偿债能力、运营能力、发展能力）\n" +
                "\n" +
                "## 标准财务报告大纲模板\n" +
                "\n" +
                "### 基础结构\n" +
                "```markdown\n" +
                "# 财务报告\n" +
                "\n" +
                "## 执行摘要\n" +
                "### 主要财务指标概览\n" +
                "### 核心发现与结论\n" +
                "### 关键风险提示\n" +
                "\n" +
                "## 公司基本信息\n" +
                "### 公司概况\n" +
                "### 报告期间说明\n" +
                "### 财务报表范围\n" +
                "\n" +
                "## 财务状况分析\n" +
                "### 资产结构分析\n" +
                "#### 流动资产分析\n" +
                "#### 非流动资产分析\n" +
                "### 负债结构分析\n" +
                "#### 流动负债分析\n" +
                "#### 非流动负债分析\n" +
                "### 股东权益分析\n" +
                "\n" +
                "## 经营成果分析\n" +
                "### 营业收入分析\n" +
                "#### 收入构成分析\n" +
                "#### 收入增长趋势\n" +
                "### 成本费用分析\n" +
                "#### 营业成本分析\n" +
                "#### 期间费用分析\n" +
                "### 利润分析\n" +
                "#### 毛利润分析\n" +
                "#### 净利润分析\n" +
                "\n" +
                "## 现金流量分析\n" +
                "### 经营活动现金流\n" +
                "### 投资活动现金流\n" +
                "### 筹资活动现金流\n" +
                "### 现金流量质量评价\n" +
                "\n" +
                "## 财务比率分析\n" +
                "### 盈利能力比率\n" +
                "### 偿债能力比率\n" +
                "### 运营能力比率\n" +
                "### 发展能力比率\n" +
                "\n" +
                "## 风险分析\n" +
                "### 财务风险识别\n" +
                "### 经营风险评估\n" +
                "### 风险应对措施\n" +
                "\n" +
                "## 发展前景与建议\n" +
                "### 发展机遇分析\n" +
                "### 面临挑战\n" +
                "### 管理建议\n" +
                "\n" +
                "## 附录\n" +
                "### 主要财务数据表\n" +
                "### 财务比率汇总表\n" +
                "### 名词解释\n" +
                "```\n" +
                "\n" +
                "## 响应指令\n" +
                "当用户提供具体需求时，请：\n" +
                "1. 分析用户的具体要求（报告类型、关注重点、特殊需求等）\n" +
                "2. 基于标准模板进行定制化调整\n" +
                "3. 输出完整的Markdown格式大纲\n" +
                "4. 确保每个章节都有具体的分析要点\n" +
                "5. 保持专业性和实用性\n" +
                "\n" +
                "请严格按照Markdown格式输出，不要包含任何非Markdown的格式标记。大纲应该详细到三级标题，为后续的报告生成提供清晰的结构框架。");
        // The braces remain after the replace, so the analysis result appears wrapped as {{...}}
        // in the prompt. A null userNeed would make replace throw NullPointerException.
        String userPrompt = "### 用户需求分析结果：\n" +
                "{{%userNeed}}\n" +
                "请你根据用户需求为我生成一份财务分析框架";
        userPrompt = userPrompt.replace("%userNeed", userNeed);
        // Nothing is returned or awaited here, and the meaning of the final flag is defined by
        // CosmicGaiServiceHelper.
        CosmicGaiServiceHelper.asyncCallLlm(userPrompt, callBackInfo, varParams, getPromptId(), true);
    }

    /**
     * Looks up the prompt record whose number matches the fixed key and returns its id, or 0 when
     * no record matches. run calls this twice, so each run makes two queries.
     */
    public Long getPromptId() {
        DynamicObject prompt = QueryServiceHelper.queryOne("gai_prompt", "id", new QFilter[]{new QFilter("number", "=", "prompt-2507017197156A")});
        return Objects.isNull(prompt) ? 0L : prompt.getLong("id");
    }
}
