/*
 * Generates a whole report in one pool task. The task builds the outline from the report, plans an
 * agent list and runs every agent in parallel on FRF_ASYNC_POOL. A CountDownLatch holds the task
 * until each agent has ended or 15 minutes pass. The step handler hears of plan start, plan
 * completion, the assembled results or an error, and the report's status ends as success or
 * failure. The calling thread only loads the report and captures the chat context and request id,
 * which each pool task binds again before working.
 */
package kd.laver.dfa.agent.action.fireportfactory.dispatch;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.agent.agents.fireport.agent.ReportAgent;
import kd.laver.dfa.agent.agents.fireport.agent.handler.ReportGenerateStepHandler;
import kd.laver.dfa.agent.agents.fireport.agent.handler.ReportGenerateStepWsPushHandlerImpl;
import kd.laver.dfa.agent.agents.fireport.factory.AgentCoreFactorFactory;
import kd.laver.dfa.agent.agents.fireport.factory.FactoryAgentCoreFactor;
import kd.laver.dfa.common.annotation.MService;
import kd.laver.dfa.common.chat.entity.ChatContext;
import kd.laver.dfa.common.threads.ThreadPoolHolder;
import kd.laver.dfa.erp.business.fireportfactory.FrfReportService;
import kd.laver.dfa.erp.business.fireportfactory.impl.FrfReportServiceImpl;
import kd.laver.dfa.erp.business.reportframework.entity.FrameworkConverter;

import org.apache.commons.lang3.exception.ExceptionUtils;

@MService
public class FrfReportGenerateDispatcher {
    private static final Log logger = LogFactory.getLog(FrfReportGenerateDispatcher.class);
    private final FrfReportService frfReportService;
    /**
     * Package-private and not final, so code in this package can replace the factory used for the
     * outline, the agent list and the result assembly.
     */
    AgentCoreFactorFactory coreFactorFactory = FactoryAgentCoreFactor.getFactory();


    public FrfReportGenerateDispatcher() {
        this.frfReportService = new FrfReportServiceImpl();
    }

    /**
     * Agent调度执行器，launch report.
     * @param reportId report ID
     */
    public void doDispatch(Long reportId) {
        DynamicObject report = frfReportService.getReport(reportId);
        ChatContext context = ChatContext.getCurrent();
        // Always true, so doDispatch always runs the job on the pool and never on the caller's
        // thread.
        boolean dispatchAsync = true;
        String requestId = RequestContext.get().getRequestId();

        doDispatchJob(dispatchAsync, () -> {
            logger.info("report_generate_{}: start invoke async", reportId);
            // Binds the captured context to this pool thread before the handler and the agents
            // read it.
            ChatContext.put(context, requestId);
            // Pushes each step to the client under this report's id.
            ReportGenerateStepHandler handler = new ReportGenerateStepWsPushHandlerImpl(String.valueOf(reportId), context);

            try {

                // Step 1: 根据report生成framework.
                FrameworkConverter.FrameworkOutline frameworkOutline = coreFactorFactory.createFramework(report);
                List<FrameworkConverter.Paragraph> allParagraphs = frameworkOutline.getAllParagraphs();

                // The planned size is the number of paragraphs the outline returns.
                handler.onPlanStarted(allParagraphs.size());

                // Step 2: plan planAndSchedule
                List<ReportAgent> agentList = coreFactorFactory.generateAgentList(frameworkOutline,context.getGaiSessionId(),handler,report);


                handler.onPlanCompleted(agentList);

                // Step 3: run agentList
                // 3.1 初始化CountDownLatch，大小为任务总数
                CountDownLatch latch = new CountDownLatch(agentList.size());

                // 3.2 并发执行所有agent
                for (ReportAgent agent : agentList) {
                    // Agents share the pool with this coordinating task, so the coordinator keeps
                    // one pool thread busy while it waits.
                    ThreadPoolHolder.FRF_ASYNC_POOL.execute(() -> {
                        // Each agent thread binds the same context and request id as the
                        // coordinator.
                        ChatContext.put(context, requestId);
                        try {
                            agent.run();
                        } catch (Exception e) {
                            // A failing agent is logged only. The other agents go on, and the
                            // report still moves on to assembly with whatever that agent left.
                            logger.error("agent执行异常： reportId:{}, agentName:{}, err: \n{}", reportId, agent.agentName(), ExceptionUtils.getStackTrace(e));
                        } finally {
                            // 3.3 关键：任务执行完毕（无论成功、异常、中断），从计数器中减去1
                            latch.countDown();
                        }
                    }, RequestContext.get());
                }

                // 3.4 主线程在此阻塞等待
                //     直到计数器归零 (即所有agent都已调用了countDown()) 或等待超时
                try {
                    // Waits at most 15 minutes in total for all agents. A false result means at
                    // least one agent had not counted down by then.
                    boolean allAgentsDone = latch.await(15L, TimeUnit.MINUTES);
                    if (!allAgentsDone) {
                        // 3.5 等待超时，可能有资源阻塞，需要处理
                        logger.warn("report_generate_{}. 等待超时，可能未完成任务", reportId);
                        throw new TimeoutException("等待超时，未在规定时间内完成任务");
                    }

                } catch (InterruptedException | TimeoutException e) {
                    // 3.6 等待过程被中断或超时
                    logger.error("report_generate_{}. 等待中断或超时异常: {}", reportId, e.getMessage(), e);

                    // Restores the interrupt flag before rethrowing when the cause was an interrupt.
                    if (e instanceof InterruptedException) {
                        // Sets the interrupt flag on this thread again so code running later on
                        // the pooled thread can still see the interrupt.
                        Thread.currentThread().interrupt();
                    }

                    // The wrapped exception reaches the outer catch, which marks the report as
                    // failed and tells the handler.
                    throw new RuntimeException("等待异常", e);
                }catch (Exception e){
                    logger.error("report_generate_{}. 未知异常: {}", reportId, e.getMessage(), e);
                    throw new RuntimeException("等待异常", e);
                }

                // Step 4: 完成整篇报告的编制 组装所有的agentResult
                handler.onReportFinished(coreFactorFactory.collectionAgentResults(agentList, frameworkOutline,  context.getGaiSessionId()));
                // SUCCESS is written only after the handler has received the finished report.
                frfReportService.updateReportStatusToSuccess(report);

            } catch (Exception e) {
                logger.error("generate_report_failure: {}", ExceptionUtils.getStackTrace(e));
                // Failure is stored first, then the client is told through the handler.
                frfReportService.updateReportStatusToFailure(report);

                handler.onReportGenerateError();
            }


        });

    }

    /**
     * 执行异步调度任务
     *
     * @param async    是否异步
     * @param runnable 任务
     */
    public void doDispatchJob(boolean async, Runnable runnable) {
        // With async true, the runnable goes to FRF_ASYNC_POOL with the current request context.
        // Otherwise it runs at once on the caller's thread.
        if (async) {
            ThreadPoolHolder.FRF_ASYNC_POOL.execute(runnable, RequestContext.get());
        } else {
            runnable.run();
        }
    }

}
