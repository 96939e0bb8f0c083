/*
 * Wraps an LLM client bound to the HTML-generation prompt and a session ID, and sends a
 * conversation with retries. retryLLm calls the client synchronously up to retryTimes times and
 * logs each input and output. It stops at the first non-empty reply and appends that reply to the
 * caller's list. After an empty reply it appends an empty assistant turn and a user prompt asking
 * the model to redo its task, so the list grows between attempts.
 */
package kd.laver.dfa.agent.agents.reportgenhtml.llm;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.agent.agents.fireport.entity.LLmMessage;
import kd.laver.dfa.agent.agents.fireport.entity.MessageRole;
import kd.laver.dfa.agent.agents.fireport.llm.CosmicLlmClientImpl;
import kd.laver.dfa.agent.agents.fireport.llm.LlmClient;
import kd.laver.dfa.common.enums.PromptEnum;
import kd.laver.dfa.common.utils.JsonUtils;

import org.apache.commons.lang3.StringUtils;

public class CallLLm {

    /**
     * LLM客户端
     */
    private final LlmClient llmClient;

    private static final Log log = LogFactory.getLog(CallLLm.class);

    /**
     * 构造函数
     * @param gaiSessionId GAI会话ID
     */
    public CallLLm(String gaiSessionId) {
        this.llmClient = new CosmicLlmClientImpl(
            PromptEnum.DEEP_R1_GENHTML_PROMPT.getPromptId(), gaiSessionId);
    }

    public String retryLLm(List<LLmMessage> messages, int retryTimes) {
        // This placeholder is returned only when retryTimes is zero or less; any attempt
        // overwrites it with the client's reply, which may itself be empty.
        String result = "【任务执行结果为空!!】";
        for (int i = 0; i < retryTimes; i++) {
            log.info("retryAnalysis_LLM: 次数：{} 输入：{}", i, JsonUtils.serializeObject(messages));
            result = llmClient.invokeSync(messages);
            log.info("retryAnalysis_LLM: 次数：{} 输出：{}", i, result);
            if (!StringUtils.isEmpty(result)) {
                // 结果不为空, 跳出重试
                messages.add(new LLmMessage(MessageRole.ASSISTANT, result));
                break;
            } else {
                // 添加提示词, 再次请求分析任务
                messages.add(new LLmMessage(MessageRole.ASSISTANT, ""));
                messages.add(new LLmMessage(MessageRole.USER, "分析响应结果为空, 请重新检查任务, 再次执行你的任务!! "));
            }
        }
        log.info("retryAnalysis_LLM: 最终结果：{}", result);
        return result;
    }

}
