/*
 * Maps each callback action type to one handler instance, built once in the static block and
 * shared by every caller. Any state a handler keeps in its own fields is therefore shared by all
 * callbacks. Types without an entry get a handler that does nothing.
 */
package kd.laver.dfa.agent.mservice.workflow.core;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import kd.laver.dfa.agent.chat.enums.ResultActionType;
import kd.laver.dfa.agent.mservice.workflow.handler.CallbackHandler;
import kd.laver.dfa.agent.mservice.workflow.handler.impl.ChatCallbackHandler;
import kd.laver.dfa.agent.mservice.workflow.handler.impl.DefaultHandler;
import kd.laver.dfa.agent.mservice.workflow.handler.impl.ErrorCallbackHandler;
import kd.laver.dfa.agent.mservice.workflow.handler.impl.MultiMsgHandler;
import kd.laver.dfa.agent.mservice.workflow.handler.impl.ThinkHandler;
import kd.laver.dfa.agent.mservice.workflow.handler.impl.WaitingDoneHandler;
import kd.laver.dfa.agent.mservice.workflow.handler.impl.WaitingHandler;

public class HandlerRegistry {
    /**
     * Filled only in the static block, so lookups after class initialisation read a fixed set of
     * six entries.
     */
    private static final Map<ResultActionType, CallbackHandler> handlerMap = new ConcurrentHashMap<>();

    private final static DefaultHandler defaultHandler = new DefaultHandler();

    static{
        handlerMap.put(ResultActionType.waiting,new WaitingHandler());
        handlerMap.put(ResultActionType.think_chat,new ThinkHandler());
        handlerMap.put(ResultActionType.chat,new ChatCallbackHandler());
        handlerMap.put(ResultActionType.error, new ErrorCallbackHandler());
        handlerMap.put(ResultActionType.multiMsg, new MultiMsgHandler());
        handlerMap.put(ResultActionType.waitingDone,new WaitingDoneHandler());
    }


    public static CallbackHandler getHandler(ResultActionType type){
        // A type with no entry falls back to defaultHandler. A null type does not fall back,
        // because ConcurrentHashMap.get(null) throws NullPointerException.
        return Optional.ofNullable(handlerMap.get(type)).orElse(defaultHandler);
    }

}
