// Stand-in of the host platform's side of a running system (kd.bos.host): it plays the platform's
// part and no more. It reads host calls, one JSON object a line, from the file named as its
// argument and performs them in order in one JVM; each chat line is a request of its own (a new
// RequestContext), and the lines after it go on under that request:
//   {"chat": {ChatRequest}, "ws": "<ws id>"}      binds the session's websocket, then ChatManager.chatStart
//   {"stop": {"sessionId": 1, "processId": "p"}}   ChatManager.chatStop
//   {"background": {"processId": "p"}}             ChatManager.chatBackground
//   {"action": "<IGPTAction class>", "name": "<action>", "params": {...}, "model": "<reply key>"}
//        invokeAction with the values returned by the earlier actions plus params (and, with "model",
//        the model's reply for that key as prompt_output); prints {"action": ..., "result": {...}}
//   {"callback": {CallBackMessage}}                the process callback to WorkflowCallbackDispatcher.process
//   {"service": "<@MService class>", "method": "m", "arg": <value>}
//   {"cache": "<key>", "hash": {...}}              a hash put into the platform's distributed cache
//   {"wait": <milliseconds>}
// Lines that are blank or start with # are skipped.
package kd.bos.host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.gai.GaiService;
import kd.bos.mservice.ServiceFactory;
import kd.laver.dfa.agent.chat.ChatManager;
import kd.laver.dfa.common.chat.SessionServiceHelper;
import kd.laver.dfa.common.chat.entity.ChatRequest;

public final class HostRunner {

    private final Map<String, String> processVars = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        run(Files.readAllLines(Path.of(args[0]), StandardCharsets.UTF_8));
    }

    /** Performs the host calls in order, under a new RequestContext until the first chat line. */
    public static void run(List<String> lines) throws Exception {
        RequestContext.set(new RequestContext("host-" + UUID.randomUUID(), 1L));
        HostRunner runner = new HostRunner();
        for (String line : lines) {
            if (!line.isBlank() && !line.trim().startsWith("#")) {
                runner.perform(JSON.parseObject(line, Feature.OrderedField));
            }
        }
    }

    private void perform(JSONObject call) throws Exception {
        if (call.containsKey("chat")) {
            RequestContext.set(new RequestContext("host-" + UUID.randomUUID(), 1L));
            ChatRequest request = call.getObject("chat", ChatRequest.class);
            SessionServiceHelper.bindSessionWs(request.getSessionId(), call.getString("ws"));
            ChatManager.chatStart(request);
        } else if (call.containsKey("stop")) {
            JSONObject stop = call.getJSONObject("stop");
            ChatManager.chatStop(stop.getLongValue("sessionId"), stop.getString("processId"));
        } else if (call.containsKey("background")) {
            ChatManager.chatBackground(call.getJSONObject("background").getString("processId"));
        } else if (call.containsKey("action")) {
            Map<String, String> params = new LinkedHashMap<>(processVars);
            JSONObject given = call.getJSONObject("params");
            if (given != null) {
                given.forEach((k, v) -> params.put(k, v instanceof String ? (String) v : JSON.toJSONString(v)));
            }
            if (call.containsKey("model")) {
                params.put("prompt_output", GaiService.reply(call.getString("model"), ""));
            }
            IGPTAction action = (IGPTAction) Class.forName(call.getString("action")).getDeclaredConstructor().newInstance();
            Map<String, String> result = action.invokeAction(call.getString("name"), params);
            if (result != null) {
                processVars.putAll(result);
            }
            JSONObject line = new JSONObject(true);
            line.put("action", call.getString("action"));
            line.put("result", result);
            System.out.println(line.toJSONString());
        } else if (call.containsKey("callback")) {
            ServiceFactory.invoke("WorkflowCallbackDispatcher", "process", call.getJSONObject("callback").toJSONString());
        } else if (call.containsKey("service")) {
            ServiceFactory.invoke(call.getString("service"), call.getString("method"), call.get("arg"));
        } else if (call.containsKey("cache")) {
            Map<String, String> hash = new LinkedHashMap<>();
            call.getJSONObject("hash").forEach((k, v) -> hash.put(k, String.valueOf(v)));
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache().put(call.getString("cache"), hash);
        } else if (call.containsKey("wait")) {
            Thread.sleep(call.getLongValue("wait"));
        } else {
            throw new IllegalArgumentException("unknown host call: " + call);
        }
    }
}
