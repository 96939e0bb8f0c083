/*
 * Declares the contract for sending a list of messages to a language model, either synchronously
 * for text or through a handler.
 */
package kd.laver.dfa.agent.agents.fireport.llm;

import java.util.List;

import kd.laver.dfa.agent.agents.fireport.entity.LLmMessage;

public interface LlmClient {
    String invokeSync(List<LLmMessage> messages);

    <T> void invokeAsync(List<LLmMessage> messages, AsyncSteamHandler<T> steamHandler);

    interface AsyncSteamHandler<T> {
        T onMessage();
    }
}
