/*
 * Contract for handling one callback action, with payload type T, against the chat context.
 * Implementations may block and throw InterruptedException.
 */
package kd.laver.dfa.agent.mservice.workflow.handler;

import kd.laver.dfa.agent.mservice.workflow.model.ActionVO;
import kd.laver.dfa.common.chat.entity.ChatContext;

public interface CallbackHandler<T> {

    void handle(ChatContext context, ActionVO<T> actionVO) throws InterruptedException;

}
