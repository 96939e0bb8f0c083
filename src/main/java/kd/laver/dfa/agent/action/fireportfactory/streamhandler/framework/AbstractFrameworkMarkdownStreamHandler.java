package kd.laver.dfa.agent.action.fireportfactory.streamhandler.framework;

import kd.laver.dfa.agent.action.fireportfactory.streamhandler.AbstractContentStreamHandler;

/**
 * 报告大纲生成
 *
 */
public abstract class AbstractFrameworkMarkdownStreamHandler extends AbstractContentStreamHandler {
}
