/*
 * Hook called before dispatch with the previous action type, the incoming action's type and the
 * incoming action.
 */
package kd.laver.dfa.agent.mservice.workflow.handler;

import kd.laver.dfa.agent.chat.enums.ResultActionType;
import kd.laver.dfa.agent.mservice.workflow.model.ActionVO;

public interface TransitionHandler {

    void handleTransition(ResultActionType  currentActionType, ResultActionType  targetActionType, ActionVO actionVO);
}
