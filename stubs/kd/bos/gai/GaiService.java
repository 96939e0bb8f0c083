// Stand-in of the host platform's model (GAI) service (kd.bos.gai). Sessions are numbered ids.
// Prompt calls, process calls and calls with history are answered from the replies file named by
// the system property "dfa.replies": {"<prompt id or process number>": "reply" | ["1st", "2nd", ...]}
// (a list is answered in order, its last entry repeating); with no entry the user input comes back.
// Async prompt calls stream the reply in chunks to this program's callback service; a process
// started with a reply sends it to the program's WorkflowCallbackDispatcher as "chat" actions and
// then a "waitingDone"; a process with no reply sends nothing.
package kd.bos.gai;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.mservice.ServiceFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public final class GaiService {

    private static final int CHUNK = 20;
    private static final long LATENCY_MS = 300;
    private static final AtomicInteger SESSIONS = new AtomicInteger();
    private static final Map<String, AtomicInteger> TURNS = new ConcurrentHashMap<>();
    private static final ThreadPool CALLBACKS = ThreadPools.newCachedThreadPool("gai-callback", 1, 100);
    private static JSONObject replies;
    private static String repliesFile;

    private GaiService() {
    }

    public static String createSession() {
        return "gai-session-" + SESSIONS.incrementAndGet();
    }

    /** Runs a process and returns {"errCode": "0", "data": the reply's JSON object, or {"output": text}}. */
    public static Map<String, Object> callProcess(String processNumber, String input, Map<String, String> variables) {
        String reply = reply(processNumber, input);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("errCode", "0");
        result.put("data", JSON.isValidObject(reply) ? JSON.parseObject(reply, Feature.OrderedField)
                : new LinkedHashMap<>(Map.of("output", reply)));
        return result;
    }

    /** Starts a process in the session; its reply comes back through the workflow callbacks. */
    public static void startProcess(String sessionId, String processNumber, String input, Map<String, String> variables) {
        if (!hasReply(processNumber)) {
            return;
        }
        String reply = reply(processNumber, input);
        CALLBACKS.execute(() -> {
            latency();
            for (String chunk : chunks(reply)) {
                processCallback(sessionId, "chat", Map.of("message", chunk));
            }
            processCallback(sessionId, "waitingDone", Map.of());
        }, RequestContext.get());
    }

    public static String callPrompt(long promptId, String input, Map<String, ?> variables) {
        return reply(String.valueOf(promptId), input);
    }

    public static String callPromptWithHistory(String sessionId, long promptId, String input, Map<String, ?> variables) {
        return reply(String.valueOf(promptId), input);
    }

    /**
     * Starts a prompt call in a new session and returns the session id. The reply is sent in chunks
     * to serviceName.methodName as {"errCode": "0", "errMsg": "", "data": {seqNo, llmThink, llmValue,
     * stream, end, chatSessionId}}: first the text inside a leading think tag as llmThink, then the
     * answer as llmValue, the last chunk with end = true.
     */
    public static String callPromptAsync(long promptId, String input, Map<String, ?> variables,
                                         String serviceName, String methodName, boolean stream) {
        String sessionId = createSession();
        String reply = reply(String.valueOf(promptId), input);
        String think = "";
        int close = reply.indexOf("</think>");
        if (reply.startsWith("<think>") && close > 0) {
            think = reply.substring("<think>".length(), close);
            reply = reply.substring(close + "</think>".length());
        }
        String thinkText = think;
        String answer = reply;
        CALLBACKS.execute(() -> {
            latency();
            int seq = 0;
            for (String chunk : thinkText.isEmpty() ? List.<String>of() : chunks(thinkText)) {
                ServiceFactory.invoke(serviceName, methodName, chunk(sessionId, ++seq, chunk, null, false, stream));
            }
            List<String> parts = stream ? chunks(answer) : List.of(answer);
            for (int i = 0; i < parts.size(); i++) {
                boolean end = i == parts.size() - 1;
                ServiceFactory.invoke(serviceName, methodName, chunk(sessionId, ++seq, null, parts.get(i), end, stream));
            }
        }, RequestContext.get());
        return sessionId;
    }

    /** Like the real service, the model starts answering a moment after the call returns. */
    private static void latency() {
        try {
            Thread.sleep(LATENCY_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Map<String, Object> chunk(String sessionId, int seq, String think, String value, boolean end, boolean stream) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("seqNo", seq);
        data.put("llmThink", think);
        data.put("llmValue", value);
        data.put("stream", stream);
        data.put("end", end);
        data.put("chatSessionId", sessionId);
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("errCode", "0");
        message.put("errMsg", "");
        message.put("data", data);
        return message;
    }

    private static void processCallback(String sessionId, String type, Map<String, Object> data) {
        JSONObject action = new JSONObject(true);
        action.put("type", type);
        action.put("data", data);
        JSONObject message = new JSONObject(true);
        message.put("chatSessionId", sessionId);
        message.put("actionList", List.of(action));
        ServiceFactory.invoke("WorkflowCallbackDispatcher", "process", message.toJSONString());
    }

    private static List<String> chunks(String text) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < text.length(); i += CHUNK) {
            result.add(text.substring(i, Math.min(text.length(), i + CHUNK)));
        }
        if (result.isEmpty()) {
            result.add("");
        }
        return result;
    }

    private static synchronized boolean hasReply(String key) {
        return replies().containsKey(key);
    }

    /** The reply for a prompt id or process number; with no entry, the input comes back. */
    public static synchronized String reply(String key, String input) {
        Object value = replies().get(key);
        if (value instanceof JSONArray) {
            JSONArray list = (JSONArray) value;
            int turn = TURNS.computeIfAbsent(key, k -> new AtomicInteger()).getAndIncrement();
            value = list.isEmpty() ? null : list.get(Math.min(turn, list.size() - 1));
        }
        if (value == null) {
            return input == null ? "" : input;
        }
        return value instanceof String ? (String) value : JSON.toJSONString(value);
    }

    private static JSONObject replies() {
        String file = System.getProperty("dfa.replies", "");
        if (replies == null || !file.equals(repliesFile)) {
            repliesFile = file;
            TURNS.clear();
            try {
                replies = file.isBlank() ? new JSONObject()
                        : JSON.parseObject(Files.readString(Path.of(file), StandardCharsets.UTF_8), Feature.OrderedField);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read the replies file " + file, e);
            }
        }
        return replies;
    }
}
