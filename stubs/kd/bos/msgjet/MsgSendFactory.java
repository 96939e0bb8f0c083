// Stand-in of the host platform's websocket sender (kd.bos.msgjet): every frame is printed on
// standard output as one JSON line {"ws": <ws id>, "frame": <payload>} and kept, so that a test
// can read the frames back.
package kd.bos.msgjet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public final class MsgSendFactory {

    private static final MsgSender SENDER = new MsgSender();

    private MsgSendFactory() {
    }

    public static MsgSender getSender() {
        return SENDER;
    }

    public static final class MsgSender {
        private final List<Map<String, Object>> frames = new ArrayList<>();

        public synchronized boolean send(String wsId, String payload) {
            JSONObject line = new JSONObject(true);
            line.put("ws", wsId);
            line.put("frame", JSON.isValid(payload) ? JSON.parse(payload) : payload);
            frames.add(line);
            System.out.println(line.toJSONString());
            return true;
        }

        /** The frames sent so far, each {"ws": ..., "frame": ...}. */
        public synchronized List<Map<String, Object>> frames() {
            return new ArrayList<>(frames);
        }

        public synchronized void clear() {
            frames.clear();
        }
    }
}
