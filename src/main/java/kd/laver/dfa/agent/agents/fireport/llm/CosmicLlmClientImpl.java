/*
 * Sends chat messages to a synchronous CosmicGaiServiceHelper call bound to one prompt id and one
 * session id. invokeSync splits the messages by role: the contents of USER messages, joined with
 * newlines, become the user prompt, and the contents of every other message, joined the same way,
 * are passed as the "prompt" variable.
 */
package kd.laver.dfa.agent.agents.fireport.llm;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.agent.agents.fireport.entity.LLmMessage;
import kd.laver.dfa.agent.agents.fireport.entity.MessageRole;
import kd.laver.dfa.common.llm.CosmicGaiServiceHelper;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class CosmicLlmClientImpl implements LlmClient {

    private final long promptId;
    private final String gaiSessionId;

    public CosmicLlmClientImpl(long promptId, String gaiSessionId){
        this.promptId = promptId;
        this.gaiSessionId = gaiSessionId;
    }

    private static final Log logger = LogFactory.getLog(CosmicLlmClientImpl.class);

    @Override
    public String invokeSync(List<LLmMessage> messages) {
        // Any role other than USER, not only a system role, goes into the second group. Each group
        // keeps the original message order.
        List<LLmMessage> userMessages=messages.stream().filter(e -> e.getType() == MessageRole.USER).collect(Collectors.toList());
        List<LLmMessage> systemMessage=messages.stream().filter(e -> e.getType() != MessageRole.USER).collect(Collectors.toList());
        String userPrompt = userMessages.stream().map(LLmMessage::getContent).collect(Collectors.joining("\n"));
        String systemPrompt =systemMessage.stream().map(LLmMessage::getContent).collect(Collectors.joining("\n"));
        try {
            // The double-brace initializer creates an anonymous LinkedHashMap subclass holding a
            // single "prompt" entry.
            String result = CosmicGaiServiceHelper.syncCallWithHistory(userPrompt,gaiSessionId, promptId, new LinkedHashMap<String, String>(){{
                put("prompt",systemPrompt);
            }});
            logger.info("CosmicLlmClientImpl_invokeSync_result:{}",result);
            return result;
        } catch (Exception e) {
            logger.error("CosmicLlmClientImpl_invokeSync_error:{}", ExceptionUtils.getStackTrace(e));
            // The failure is logged with its full stack trace and then rethrown unchecked, so
            // callers of invokeSync never receive a checked exception.
            throw new RuntimeException(e);
        }
    }

    @Override
    public <T> void invokeAsync(List<LLmMessage> messages, AsyncSteamHandler<T> steamHandler) {

    }
}
