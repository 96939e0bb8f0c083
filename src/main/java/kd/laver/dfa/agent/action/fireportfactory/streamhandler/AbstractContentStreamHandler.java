package kd.laver.dfa.agent.action.fireportfactory.streamhandler;

import kd.laver.dfa.common.chat.entity.ChatContext;
import kd.laver.dfa.common.chat.entity.process.Process;

/**
 * Every onMessage call goes straight to handleMessage, so subclasses implement only that hook.
 */
public abstract class AbstractContentStreamHandler implements ContentStreamHandler {
    @Override
    public void onMessage(final String content, final ChatContext context, final Process process, final boolean isFinish) {
        handleMessage(content, context, process, isFinish);
    }
    protected abstract void handleMessage(final String content, final ChatContext context, final Process process, final boolean isFinish);
}
