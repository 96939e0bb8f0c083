package kd.laver.dfa.common.llm;

import java.util.Map;

import kd.bos.gai.GaiService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.common.entity.json.JsonObject;

/**
 * Calls into the platform model service: sessions, processes and prompts.
 */
public final class CosmicGaiServiceHelper {

    private static final Log log = LogFactory.getLog(CosmicGaiServiceHelper.class);

    private CosmicGaiServiceHelper() {
    }

    /**
     * Opens a new model chat session and returns its id. Process callbacks of this session carry
     * the same id as chatSessionId.
     */
    public static String buildSession() {
        return GaiService.createSession();
    }

    /**
     * Starts the process in the session and returns at once; its results arrive as workflow
     * callbacks.
     */
    public static void invokeCosmicChat(String gaiSessionId, String processId, String userInput, Map<String, String> params) {
        log.info("invokeCosmicChat session:{}, process:{}", gaiSessionId, processId);
        GaiService.startProcess(gaiSessionId, processId, userInput, params);
    }

    /**
     * Runs the process and waits for it. Returns {"errCode": "0", "data": {output variables}}, or
     * null when the call fails.
     */
    public static Map<String, Object> syncCallProcess(String processId, String userInput, Map<String, String> variables) {
        try {
            return GaiService.callProcess(processId, userInput, variables);
        } catch (RuntimeException e) {
            log.error("syncCallProcess failed, process:{}", processId, e);
            return null;
        }
    }

    /**
     * Calls the prompt and waits for the reply text ("" when there is none).
     */
    public static String syncCallLlm(String userInput, long promptId, Map<String, Object> vars) {
        String reply = GaiService.callPrompt(promptId, userInput, vars);
        return reply == null ? "" : reply;
    }

    /**
     * Starts the prompt call in a new session and returns the session id. The reply goes in chunks
     * to the service and method named by "serviceName" and "methodName" of callBackInfo.
     */
    public static String asyncCallLlm(String userInput, JsonObject callBackInfo, Map<String, String> vars, long promptId, boolean stream) {
        String serviceName = callBackInfo == null ? null : callBackInfo.getString("serviceName");
        String methodName = callBackInfo == null ? null : callBackInfo.getString("methodName");
        if (serviceName == null || methodName == null) {
            throw new IllegalArgumentException("callBackInfo needs serviceName and methodName");
        }
        return GaiService.callPromptAsync(promptId, userInput, vars, serviceName, methodName, stream);
    }

    /**
     * Calls the prompt inside the session, so earlier turns of the session are kept as history,
     * and waits for the reply text ("" when there is none).
     */
    public static String syncCallWithHistory(String userPrompt, String gaiSessionId, long promptId, Map<String, String> vars) {
        String reply = GaiService.callPromptWithHistory(gaiSessionId, promptId, userPrompt, vars);
        return reply == null ? "" : reply;
    }
}
