package kd.laver.dfa.agent.action.fireportfactory.streamhandler.report;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.laver.dfa.agent.chat.entity.sceneexts.FRFChatRequestCmdContent;
import kd.laver.dfa.common.cache.AppCacheUtil;
import kd.laver.dfa.common.chat.SessionServiceHelper;
import kd.laver.dfa.common.chat.entity.ChatContext;
import kd.laver.dfa.erp.business.fireportfactory.FrfReportService;
import kd.laver.dfa.erp.business.fireportfactory.impl.FrfReportServiceImpl;
import kd.laver.dfa.erp.common.enums.ReportStatus;
import kd.laver.dfa.erp.common.enums.TextLang;

import org.apache.commons.lang3.StringUtils;

/**
 * agent报告md文档生成内容
 *
 */
public class AgentReportMarkdownStreamHandlerImpl extends AbstractReportMarkdownStreamHandler {
    private FrfReportService reportService = new FrfReportServiceImpl();

    public AgentReportMarkdownStreamHandlerImpl(String reportId, TextLang lang) {
        super(reportId, lang);
    }

    @Override
    protected String getReportRequestId() {
        // Reads the thread's current ChatContext, not the context passed to handleMessage. The
        // command content must be JSON matching FRFChatRequestCmdContent.
        ChatContext context = ChatContext.getCurrent();
        FRFChatRequestCmdContent ext = JSONObject.parseObject(context.getChatRequest().getCommand().getContent(), FRFChatRequestCmdContent.class);
        return ext.getReportRequestId();
    }

    /**
     * 检测是否已经关闭了报告生成, 如果关了就终止
     *
     * @param report
     * @param processId
     * @param lang
     * @return
     */
    @Override
    protected boolean checkIfReportStopped(final DynamicObject report, final String processId, final TextLang lang) {
        // A report already marked SUCCESS counts as stopped, and its cache is left untouched.
        if (ReportStatus.SUCCESS.name().equals(report.getString("status"))) {
            return true;
        }

        // On a lost websocket, the text buffered so far is dropped: the whole document was saved
        // before streaming began, and flushing the buffer would cut it short. After that the
        // status is set to success.
        String ws = SessionServiceHelper.getChatWebSocket(processId);
        // websocket 为空表示前端连接已断开, 结束生成
        if (StringUtils.isEmpty(ws)) {
            AppCacheUtil.remove(getTmpDocCacheKey(report.getString("reportid")));
            // 更新状态为 success
            reportService.updateReportStatusToSuccess(report);
            // 请求结束
            return true;
        }

        return false;
    }
}
