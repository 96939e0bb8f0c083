package kd.laver.dfa.common.chat.message;

import java.util.ArrayList;
import java.util.List;

import kd.laver.dfa.common.chat.entity.process.Process;
import kd.laver.dfa.common.chat.think.Think;
import kd.laver.dfa.common.entity.json.JsonObject;

/**
 * The whole answer of one chat turn: progress steps, messages (each with type, data and status),
 * the header card and the thinking text.
 */
public class ChatMessage {

    private Process process;

    private List<JsonObject> messages = new ArrayList<>();

    private ReliefCard reliefCard;

    private Think think;

    public Process getProcess() {
        return process;
    }

    public void setProcess(Process process) {
        this.process = process;
    }

    public List<JsonObject> getMessages() {
        return messages;
    }

    public void setMessages(List<JsonObject> messages) {
        this.messages = messages;
    }

    public ReliefCard getReliefCard() {
        return reliefCard;
    }

    public void setReliefCard(ReliefCard reliefCard) {
        this.reliefCard = reliefCard;
    }

    public Think getThink() {
        return think;
    }

    public void setThink(Think think) {
        this.think = think;
    }
}
