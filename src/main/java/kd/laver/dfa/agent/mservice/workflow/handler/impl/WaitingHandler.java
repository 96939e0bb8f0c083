/*
 * Callback for a waiting node. Its handle method ignores its arguments and pushes no message or
 * process update.
 */
package kd.laver.dfa.agent.mservice.workflow.handler.impl;

import kd.laver.dfa.agent.mservice.workflow.handler.CallbackHandler;
import kd.laver.dfa.agent.mservice.workflow.model.ActionVO;
import kd.laver.dfa.common.chat.entity.ChatContext;

/**
 * 等待节点的回调处理
 */
public class WaitingHandler implements CallbackHandler {

    @Override
    public void handle(ChatContext context, ActionVO actionVO) {
    }
}
