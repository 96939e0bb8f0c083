/*
 * Contract for receiving streamed model text; the two shorter overloads fill in defaults and pass
 * everything to the four-argument method.
 */
package kd.laver.dfa.agent.action.fireportfactory.streamhandler;

import kd.laver.dfa.common.chat.entity.ChatContext;
import kd.laver.dfa.common.chat.entity.process.Process;

public interface ContentStreamHandler {

    default void onMessage(final String content, final ChatContext context, final Process process) {
        onMessage(content, context, process, false);
    }
    /**
     * Process is passed as null here, so implementations get a null process from this overload.
     */
    default void onMessage(final String content, final ChatContext context, final boolean isFinish) {
        onMessage(content, context, null, isFinish);
    }
    void onMessage(final String content, final ChatContext context, final Process process, final boolean isFinish);
}
