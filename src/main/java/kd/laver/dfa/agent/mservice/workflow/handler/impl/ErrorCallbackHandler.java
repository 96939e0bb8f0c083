/*
 * Turns an error action into a busy notice for the user. It logs the action's data serialized to
 * JSON, then pushes a fixed localized "service busy, try again later" text through MessageManager.
 */
package kd.laver.dfa.agent.mservice.workflow.handler.impl;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.agent.mservice.workflow.handler.CallbackHandler;
import kd.laver.dfa.agent.mservice.workflow.model.ActionVO;
import kd.laver.dfa.common.chat.MessageManager;
import kd.laver.dfa.common.chat.entity.ChatContext;
import kd.laver.dfa.common.request.ResManagerCustom;
import kd.laver.dfa.common.utils.JsonUtils;

public class ErrorCallbackHandler implements CallbackHandler {

    private static final Log log = LogFactory.getLog(ErrorCallbackHandler.class);

    @Override
    public void handle(ChatContext context, ActionVO actionVO) {
        String msg = JsonUtils.serializeObject(actionVO.getData());
        log.info("Agent服务繁忙 ErrorCallbackHandler_error.  desc:{}", msg);
        // The pushed text is loaded by resource key with a Chinese default. It never includes the
        // action's data, which appears only in the log.
        MessageManager.pushError(ResManagerCustom.loadKDString("Agent服务繁忙，请稍后重试", "ErrorCallbackHandler_0", "laver-dfa-agent"));
    }

}
