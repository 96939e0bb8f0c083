/*
 * Fallback for action types with no registered handler. It ignores the action, though the
 * dispatcher still records the action's type afterwards.
 */
package kd.laver.dfa.agent.mservice.workflow.handler.impl;

import kd.laver.dfa.agent.mservice.workflow.handler.CallbackHandler;
import kd.laver.dfa.agent.mservice.workflow.model.ActionVO;
import kd.laver.dfa.common.chat.entity.ChatContext;

public class DefaultHandler implements CallbackHandler {

    @Override
    public void handle(ChatContext context, ActionVO actionVO) { /* NOOP */ }
}
