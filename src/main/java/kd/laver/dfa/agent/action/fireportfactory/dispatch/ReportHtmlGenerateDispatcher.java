/*
 * Generates the HTML form of a report on FRF_ASYNC_POOL. The calling thread captures the chat
 * context and request id. The pool task binds them again, builds a model client on the context's
 * session and passes the report id to the HTML generation service. Any exception ends in one error
 * message pushed to the turn and is not logged.
 */
package kd.laver.dfa.agent.action.fireportfactory.dispatch;

import kd.bos.context.RequestContext;
import kd.laver.dfa.agent.agents.reportgenhtml.GenHtmlService;
import kd.laver.dfa.agent.agents.reportgenhtml.impl.GenHtmlServiceImpl;
import kd.laver.dfa.agent.agents.reportgenhtml.llm.CallLLm;
import kd.laver.dfa.common.annotation.MService;
import kd.laver.dfa.common.chat.MessageManager;
import kd.laver.dfa.common.chat.entity.ChatContext;
import kd.laver.dfa.common.threads.ThreadPoolHolder;

@MService
public class ReportHtmlGenerateDispatcher {
    public void doDispatch(long reportId) {
        ChatContext context = ChatContext.getCurrent();
        String requestId = RequestContext.get().getRequestId();
        ThreadPoolHolder.FRF_ASYNC_POOL.execute(() -> {
            try {
                ChatContext.put(context, requestId);
                // Reads the session id after the context is bound, from the context just put on
                // this thread.
                CallLLm callLLm = new CallLLm(ChatContext.getCurrent().getGaiSessionId());
                GenHtmlService genHtmlService = new GenHtmlServiceImpl(callLLm);
                genHtmlService.genHtml(reportId);
            } catch (Exception e) {
                MessageManager.pushError("Html生成异常，请联系管理员排查。");
            }
        }, RequestContext.get());
    }
}
