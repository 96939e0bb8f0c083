/*
 * Fakes a streamed reply by cutting text into fixed-size pieces. Each piece is pushed through
 * MessageManager as a LOADING text message, 50 ms apart, followed by an empty text message marked
 * SUCCESS. WorkflowCacheExecutor reuses splitTextMessage to stream cached text.
 */
package kd.laver.dfa.agent.chat.cache;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.common.chat.MessageManager;
import kd.laver.dfa.common.chat.enums.StatusType;
import kd.laver.dfa.common.chat.message.Message;
import kd.laver.dfa.common.chat.message.MessageData;
import kd.laver.dfa.common.chat.message.MessageType;
import kd.laver.dfa.common.utils.StringUtils;
import kd.laver.dfa.common.utils.SysConfigServiceHelper;

/**
 * mock消息流式回复
 */
public class MockStreamMsgService {

    private final Log log = LogFactory.getLog(MockStreamMsgService.class);

    /**
     * 分隔文本消息
     *
     * @param content 内容
     * @return List<String> 返回对应分隔的内容
     */
    public List<String> splitTextMessage(String content) {
        if (StringUtils.isBlank(content)) {
            return new ArrayList<String>();
        }

        List<String> segments = new ArrayList<String>(16);
        // The size comes from the segment_size system setting, "30" when unset; a non-numeric
        // value makes parseInt throw NumberFormatException.
        String segmentSizeStr = SysConfigServiceHelper.getConfigValue("segment_size", "30");
        int segmentSize = Integer.parseInt(segmentSizeStr);

        //内容分隔
        for (int i = 0; i < content.length(); i += segmentSize) {
            segments.add(content.substring(i, Math.min(i + segmentSize, content.length())));
        }
        return segments;
    }


    /**
     * mock推送流式消息
     * @param content 消息内容
     */
    public void mockPushStreamMessage(String content) {
        if (StringUtils.isBlank(content)) {
            return;
        }

        List<String> segments = splitTextMessage(content);
        for (String segment : segments) {
            try {
                // Paces the pushes; an interrupt is only logged, and the loop continues with the
                // next segment.
                Thread.sleep(50);
            } catch (Exception e) {
                log.error(e);
            }

            //推送中间消息
            Message segmentMessage = new Message();
            segmentMessage.setData(new MessageData(segment));
            segmentMessage.setType(MessageType.TEXT.getValue());
            segmentMessage.setStatus(StatusType.LOADING.getValue());
            MessageManager.pushStream(segmentMessage, StatusType.LOADING);
        }

        //结束消息
        Message endStreamMessage = new Message();
        endStreamMessage.setData(new MessageData(""));
        endStreamMessage.setType(MessageType.TEXT.getValue());
        endStreamMessage.setStatus(StatusType.SUCCESS.getValue());
        MessageManager.pushStream(endStreamMessage, StatusType.LOADING);
    }

}
