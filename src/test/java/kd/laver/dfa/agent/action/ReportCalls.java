package kd.laver.dfa.agent.action;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.fileservice.FileService;
import kd.bos.gai.GaiService;
import kd.laver.dfa.agent.HostCalls;

/**
 * Runs a calls file of a report test folder through the host runner. The files name the model
 * session of their chat "gai-session-1", as in a fresh JVM; here it becomes the session the chat
 * will get.
 */
public final class ReportCalls {

    private ReportCalls() {
    }

    /** Runs the calls and returns the frames sent to the websocket of their chat. */
    public static List<JSONObject> run(String folder, String file) {
        String last = GaiService.createSession();
        String next = "gai-session-" + (Integer.parseInt(last.substring(last.lastIndexOf('-') + 1)) + 1);
        String[] lines;
        try {
            String calls = Files.readString(Path.of("src/test/resources", folder, file), StandardCharsets.UTF_8);
            lines = calls.replace("\"gai-session-1\"", "\"" + next + "\"").split("\n");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        HostCalls.run(lines);
        String ws = JSON.parseObject(lines[0]).getString("ws");
        return HostCalls.frames().stream().filter(f -> ws.equals(f.getString("ws"))).collect(Collectors.toList());
    }

    /** The message of the last frame that carries a message of the type, or null. */
    public static JSONObject lastMessage(List<JSONObject> frames, String type) {
        JSONObject found = null;
        for (JSONObject frame : frames) {
            JSONObject message = frame.get("data") instanceof JSONObject ? frame.getJSONObject("data").getJSONObject("message") : null;
            if (message != null && type.equals(message.getString("type"))) {
                found = message;
            }
        }
        return found;
    }

    /** "type:status" of each step of the last step list sent. */
    public static List<String> lastSteps(List<JSONObject> frames) {
        List<String> steps = new ArrayList<>();
        for (JSONObject frame : frames) {
            JSONObject process = frame.get("data") instanceof JSONObject ? frame.getJSONObject("data").getJSONObject("process") : null;
            if (process != null) {
                steps.clear();
                process.getJSONArray("details").forEach(d -> steps.add(((JSONObject) d).getString("type") + ":" + ((JSONObject) d).getString("status")));
            }
        }
        return steps;
    }

    /** The first five bytes of the file in the file store that the last brief_report card links to. */
    public static String briefReportFileStart(List<JSONObject> frames) throws IOException {
        JSONObject card = lastMessage(frames, "brief_report");
        String fileId = Path.of(URI.create(card.getJSONObject("data").getString("url"))).getFileName().toString();
        try (InputStream in = FileService.download(fileId)) {
            return new String(in.readNBytes(5), StandardCharsets.ISO_8859_1);
        }
    }
}
