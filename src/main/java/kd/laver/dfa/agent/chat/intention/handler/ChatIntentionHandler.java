/*
 * Contract for handling a chat request once the router has chosen its intention data.
 */
package kd.laver.dfa.agent.chat.intention.handler;

import kd.laver.dfa.agent.chat.entity.intention.IntentionData;
import kd.laver.dfa.common.chat.entity.ChatRequest;

public interface ChatIntentionHandler {
    void doHandle(ChatRequest chatRequest, IntentionData intentionData);
}
