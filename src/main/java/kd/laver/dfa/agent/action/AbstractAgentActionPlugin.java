/*
 * Base class for GPT action plugins. The default invokeAction returns null, and subclasses
 * override it. startDocReport records a brief PDF report for the running chat process through
 * CallBackUtils, so a subclass can register report metadata before it returns its own results.
 */
package kd.laver.dfa.agent.action;

import java.util.Map;

import kd.bos.form.gpt.IGPTAction;
import kd.laver.dfa.agent.chat.entity.BriefReport;
import kd.laver.dfa.agent.mservice.workflow.utils.CallBackUtils;
import kd.laver.dfa.common.annotation.Common;
import kd.laver.dfa.common.chat.entity.ChatContext;
import kd.laver.dfa.common.files.enums.FileType;
import kd.laver.dfa.common.files.model.FileCoverText;

@Common
public abstract class AbstractAgentActionPlugin implements IGPTAction {
    /**
     * 启动文档报告并缓存相关信息
     * 
     * @param reportSummary 报告摘要内容
     * @param fileCoverText 文档封面文本信息，包含标题、副标题等
     */
    protected void startDocReport(String reportSummary, FileCoverText fileCoverText) {
        // With no current chat context there is no process id to key the cache on, so the method
        // returns without building or caching anything.
        if (ChatContext.notCurrent()) {
            return;
        }
        BriefReport briefReport = new BriefReport();
        briefReport.setReportSummary(reportSummary);
        // The title joins the main title and the subtitle with no separator. A null subtitle would
        // appear as the text "null".
        briefReport.setTitle(fileCoverText.getMainTitle() + fileCoverText.getSubTitle());
        briefReport.setType(FileType.PDF.getCode());
        briefReport.setFileCoverText(fileCoverText);
        // The brief report is cached under the current chat's process id, so later lookups must
        // use that same id.
        String processId = ChatContext.getCurrent().getProcessId();
        CallBackUtils.cacheBriefReport(processId, briefReport);
    }

    /**
     * 执行指定的操作并返回结果
     * 
     * @param action 需要执行的操作名称
     * @param map 操作所需的参数，以键值对形式存储
     * @return 默认实现返回 null，由子类覆盖
     */
    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> map) {
        return null;
    }
}
