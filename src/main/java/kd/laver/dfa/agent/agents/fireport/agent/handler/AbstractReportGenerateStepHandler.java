/*
 * Adds a short pause helper to the websocket facade that step handlers extend.
 */
package kd.laver.dfa.agent.agents.fireport.agent.handler;

import kd.laver.dfa.agent.action.fireportfactory.agents.AbstractFontWebsocketFacade;

public abstract class AbstractReportGenerateStepHandler extends AbstractFontWebsocketFacade implements ReportGenerateStepHandler {

    /**
     * Sleeps 20 ms; an interruption only ends the wait early and is not rethrown.
     */
    protected void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // ignore
        }
    }

}
