/*
 * Handles the move from a THINK node to a CHAT node. It pushes a cached card message marked
 * LOADING and then replays the cached report message through a simulated stream. Both messages
 * come from ChatDataManager, the card always goes out before the report, and the transition
 * arguments are not consulted.
 */
package kd.laver.dfa.agent.mservice.workflow.handler.impl;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.agent.chat.business.ChatDataManager;
import kd.laver.dfa.agent.chat.cache.MockStreamMsgService;
import kd.laver.dfa.agent.chat.enums.ResultActionType;
import kd.laver.dfa.agent.mservice.workflow.handler.TransitionHandler;
import kd.laver.dfa.agent.mservice.workflow.model.ActionVO;
import kd.laver.dfa.common.chat.MessageManager;
import kd.laver.dfa.common.chat.enums.StatusType;
import kd.laver.dfa.common.chat.message.QueryScheme;
import kd.laver.dfa.common.entity.json.JsonObject;
import kd.laver.dfa.common.utils.JsonUtils;
import kd.laver.dfa.common.utils.StringUtils;

/**
 * ThinkHandler 与 Chat 节点之间的转移处理器。
 * <p>
 * 实现 {@link TransitionHandler} 接口，处理从 THINK 节点到 CHAT 节点的转换逻辑，
 * 包括加载并推送卡片消息、以流式方式推送报告消息。
 * </p>
 *
 */
public class ThinkChatToChatHandler implements TransitionHandler {

    private static final Log logger = LogFactory.getLog(ThinkChatToChatHandler.class);
    /**
     * Each handler instance creates its own stream service, and that service replays every report
     * this instance pushes.
     */
    private final MockStreamMsgService mockStreamMsgService = new MockStreamMsgService();

    /**
     * 处理 THINK → CHAT 的状态转移。
     * <p>
     * 当前逻辑为：
     * <ol>
     *   <li>推送一条“加载中”的卡片消息到客户端</li>
     *   <li>加载报告消息并以模拟流式的方式推送</li>
     * </ol>
     * </p>
     *
     * @param fromType  源动作类型，例如 THINK
     * @param toType    目标动作类型，例如 CHAT
     * @param actionVO  当前动作对象，包含动作类型与类别信息
     */
    @Override
    public void handleTransition(ResultActionType fromType, ResultActionType toType, ActionVO actionVO) {
        this.pushCardMessage();
        this.pushReportMessage();
    }

    /**
     * 加载缓存的卡片消息，存在时以 LOADING 状态推送到前端。
     */
    private void pushCardMessage() {
        Map<String,String> map = ChatDataManager.loadCardMessage();
        // The card cache is read under two keys: "queryScheme" holds the scheme JSON and "message"
        // holds the card body JSON.
        String querySchemeJsonStr = map.get("queryScheme");
        String dataJsonStr = map.get("message");
        // A blank scheme becomes null, and the card is still pushed with that null scheme.
        QueryScheme queryScheme = StringUtils.isBlank(querySchemeJsonStr) ? null :JsonUtils.deserializeObject(querySchemeJsonStr,new TypeReference<QueryScheme>() {});
        JsonObject cardMessage = StringUtils.isBlank(dataJsonStr) ? null : JsonObject.parse(dataJsonStr);
        // Only the card body decides whether anything is pushed. With a blank body, the card step
        // is skipped and pushReportMessage still runs.
        if (null != cardMessage) {
            MessageManager.push(queryScheme, cardMessage, StatusType.LOADING);
            logger.info("push cardMessage : {}  ,  cardMessage: {}  , StatusType : {} ",querySchemeJsonStr, dataJsonStr, StatusType.LOADING);
        }
    }

    private void pushReportMessage() {
        // The report is loaded and handed straight to the mock streamer, whether or not a card was
        // pushed before it.
        mockStreamMsgService.mockPushStreamMessage(ChatDataManager.loadReportMessage());
    }
}
