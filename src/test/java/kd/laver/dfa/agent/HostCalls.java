package kd.laver.dfa.agent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostRunner;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.orm.DataStore;

/**
 * Runs host calls through the host runner, on the data and model replies of a test folder under
 * src/test/resources, and reads back the frames that the websocket sender kept.
 */
public final class HostCalls {

    /** The websockets of the chat lines run since use: frames that a former test's threads still send elsewhere are not read. */
    private static final Set<String> WS = new HashSet<>();

    private HostCalls() {
    }

    /** Uses folder/data.json and folder/replies.json (when present) and a fresh file store and frame log. */
    public static void use(String folder) {
        use(folder, "replies.json");
    }

    /** Like use(folder), with the model's replies from another file of the folder. */
    public static void use(String folder, String replies) {
        Path dir = Path.of("src/test/resources", folder);
        Path data = dir.resolve("data.json");
        System.setProperty("dfa.replies", Files.exists(dir.resolve(replies)) ? dir.resolve(replies).toString() : "");
        System.setProperty("dfa.files", Path.of("target/test-files", folder).toAbsolutePath().toString());
        DataStore.seed(Files.exists(data) ? data : null);
        MsgSendFactory.getSender().clear();
        WS.clear();
    }

    public static void run(String... lines) {
        for (String line : lines) {
            String ws = JSON.parseObject(line).getString("ws");
            if (ws != null) {
                WS.add(ws);
            }
        }
        try {
            HostRunner.run(Arrays.asList(lines));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Every frame sent so far (to the chat lines' websockets, when there are any), flattened to {"ws", "a" (the action), "data" (the sent result's data)}.
     */
    public static List<JSONObject> frames() {
        List<JSONObject> result = new ArrayList<>();
        for (Map<String, Object> sent : MsgSendFactory.getSender().frames()) {
            JSONObject line = (JSONObject) JSON.toJSON(sent);
            if (!WS.isEmpty() && !WS.contains(line.getString("ws"))) {
                continue;
            }
            for (Object o : line.getJSONArray("frame")) {
                JSONObject frame = (JSONObject) o;
                JSONObject flat = new JSONObject(true);
                flat.put("ws", line.getString("ws"));
                flat.put("a", frame.getString("a"));
                flat.put("data", frame.getJSONArray("p").getJSONObject(0).get("data"));
                result.add(flat);
            }
        }
        return result;
    }

    /** Waits (at most 20 s) until the frames satisfy the condition, and returns them. */
    public static List<JSONObject> await(Predicate<List<JSONObject>> done) {
        long end = System.currentTimeMillis() + 20000;
        List<JSONObject> frames = frames();
        while (!done.test(frames) && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            frames = frames();
        }
        return frames;
    }

    /** True when some frame's JSON text contains the text. */
    public static boolean sent(List<JSONObject> frames, String text) {
        return frames.stream().anyMatch(f -> f.toJSONString().contains(text));
    }
}
