package kd.laver.dfa.agent.action.fireportfactory.dispatch;

import kd.laver.dfa.common.annotation.MService;

@MService
public class AppendDataAnalysisDispatcher {

    public void doDispatch(long reportId) {
    }
}
