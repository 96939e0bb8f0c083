/*
 * Contract for building the HTML report of the document with the given id.
 */
package kd.laver.dfa.agent.agents.reportgenhtml;

/**
 * HTML 报告生成服务
 */
public interface GenHtmlService {
    
    void genHtml(Long docId);
}
