package kd.laver.dfa.common.chat.session;

import kd.laver.dfa.common.chat.message.ChatMessage;
import kd.laver.dfa.common.chat.message.MessageData;

/**
 * Records the turns of a chat session and their messages.
 */
public interface ChatSessionService {

    /**
     * Records the user's question of the turn and creates its answer record.
     *
     * @return the id of the answer message
     */
    long chatProcess(Long sessionId, String processId, MessageData question);

    /**
     * Saves the answer of a turn stopped by the user.
     */
    void chatStop(long sessionId, String processId, ChatMessage message);

    /**
     * Saves the finished answer of a turn.
     */
    void chatComplete(Long sessionId, String processId, ChatMessage message);
}
