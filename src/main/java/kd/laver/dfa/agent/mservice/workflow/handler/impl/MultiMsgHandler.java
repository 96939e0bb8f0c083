/*
 * Turns a callback action's list of message strings into one step configuration and plays it into
 * the cached chat process as a step-by-step progress display. handle parses the action data,
 * optionally formatting a template with arguments. pushMulMessage then fixes a time window and
 * calls pushProcessDetail. That method blocks until the per-process workflow step index equals the
 * configured step, appends the step's lines one at a time with a pause between pushes, and then
 * advances the index by one. The step index and the context's estimated completion time are shared
 * with other handlers, so configs need consecutive step indexes to run in order.
 */
package kd.laver.dfa.agent.mservice.workflow.handler.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.laver.dfa.agent.mservice.workflow.handler.CallbackHandler;
import kd.laver.dfa.agent.mservice.workflow.model.ActionVO;
import kd.laver.dfa.agent.mservice.workflow.utils.CallBackUtils;
import kd.laver.dfa.common.chat.MessageCacheHolder;
import kd.laver.dfa.common.chat.MessageManager;
import kd.laver.dfa.common.chat.entity.ChatContext;
import kd.laver.dfa.common.chat.entity.ProcessDetailConfig;
import kd.laver.dfa.common.chat.entity.process.ProcessData;
import kd.laver.dfa.common.chat.entity.process.ProcessDetail;
import kd.laver.dfa.common.chat.enums.StatusType;
import kd.laver.dfa.common.chat.message.ChatMessageCache;
import kd.laver.dfa.common.entity.json.JsonArray;
import kd.laver.dfa.common.entity.json.JsonObject;
import kd.laver.dfa.common.request.ResManagerCustom;
import kd.laver.dfa.common.utils.CollectionUtils;
import kd.laver.dfa.common.utils.JsonUtils;
import kd.laver.dfa.common.utils.StringUtils;

/**
 * 处理包含多个消息流程细节配置的回调处理器。
 * <p>
 * 该类实现了 {@link CallbackHandler} 接口，专门用于处理多消息类型的回调动作。
 * 它负责将传入的动作数据解析为 {@link ProcessDetailConfig} 对象，
 * 并根据配置按时间间隔推送消息到前端。
 * </p>
 *
 */
public class MultiMsgHandler implements CallbackHandler {

    private static final String POOL_NAME = "fi-dfa-callback-threadpool";
    private static final Log log = LogFactory.getLog(MultiMsgHandler.class);
    private static ThreadPool threadPool = ThreadPools.newCachedThreadPool(POOL_NAME, 10, 10000);

    /**
     * 处理多消息类动作。
     * <p>
     * 步骤：
     * <ol>
     *   <li>调用 {@link #parseProcessDetailConfig(Object)} 解析 ActionVO 中的数据，转换为 ProcessDetailConfig 对象</li>
     *   <li>调用 {@link #pushMulMessage(ChatContext, ProcessDetailConfig)} 将消息按配置推送到前端</li>
     * </ol>
     * </p>
     *
     * @param context 当前 ChatContext 上下文，包含业务上下文信息
     * @param actionVO 包含原始动作数据和类型信息的 ActionVO 对象
     */
    @Override
    public void handle(ChatContext context, ActionVO actionVO) {
        // A null config comes back only when msgList has no entries, and in that case nothing is
        // pushed and neither the step index nor the estimate changes.
        ProcessDetailConfig processDetailConfig = parseProcessDetailConfig(actionVO.getData());
        if (processDetailConfig != null) {
            pushMulMessage(context, processDetailConfig);
        }
    }

    /**
     * 解析动作数据，将其转换为 ProcessDetailConfig 对象。
     * <p>
     * actionVO.data 中的 msgList 为一个 JsonArray，每个条目的 value 为一个 JSON 字符串，
     * 该方法将提取并调用具体解析方法进行处理。
     * </p>
     *
     * @param msg 从 ActionVO 获取的 data 字段
     * @return ProcessDetailConfig 对象
     */
    private ProcessDetailConfig parseProcessDetailConfig(Object msg) {
        // Serializing and then deserializing turns whatever object the action carries into a
        // JsonObject, so msgList can be read the same way for any input type.
        JsonObject data = JsonUtils.deserializeObject(JsonUtils.serializeObject(msg), JsonObject.class);
        JsonArray msgList = data.getJsonArray("msgList");
        List<String> msgCallBacks = new ArrayList<>(msgList.size());
        for (int i = 0; i < msgList.size(); i++) {
            // Entry order is kept, because the first collected string acts as the format template
            // when more than one is present.
            msgCallBacks.add(msgList.getJsonObject(i).getStringValue("value"));
        }
        return this.parseProcessDetailConfig(msgCallBacks);
    }

    /**
     * 解析单个或多个字符串形式的 JSON 配置文本，转换为 ProcessDetailConfig 对象。
     * <p>
     * 支持以下格式：
     * <ul>
     *   <li>单个 JSON 字符串，直接解析为一个 ProcessDetailConfig</li>
     *   <li>多个字符串（第一个为模板，后续为参数），通过 String.format 格式化后解析为一个 ProcessDetailConfig</li>
     * </ul>
     * </p>
     *
     * @param msgList 包含 JSON 配置字符串的列表，第一个字符串可以为模板，后续为参数
     * @return 解析后的 ProcessDetailConfig，列表为空时返回 null
     */
    public ProcessDetailConfig parseProcessDetailConfig(List<String> msgList) {
        if (CollectionUtils.isEmpty(msgList)) {
            return null;
        }
        // With a single entry, the string is taken as the finished JSON and is not passed through
        // String.format, so a literal percent sign in it needs no escaping.
        if (msgList.size() == 1) {
            return JsonUtils.deserializeObject(msgList.get(0), ProcessDetailConfig.class);
        }

        String template = msgList.get(0);
        List<String> content = new ArrayList<>(msgList.size());
        for (int i = 1; i < msgList.size(); i++) {
            content.add(msgList.get(i));
        }
        // For example, ["{\"type\":\"%s\"}", "a"] becomes {"type":"a"} before parsing. Arguments
        // beyond the template's specifiers are ignored, and a literal percent sign in the template
        // must be written as %% here.
        return JsonUtils.deserializeObject(String.format(template, content.toArray()), ProcessDetailConfig.class);
    }


    /**
     * 推送多消息流程细节，并更新预计完成时间。
     * <p>
     * 以上下文中的预计完成时间或当前系统时间为起点，推送每条消息步骤，
     * 完成后按消息条数与刷新间隔累加预计完成时间。
     * </p>
     *
     * @param context 当前聊天上下文，用来操作当前线程上下文
     * @param processDetailConfig 流程步骤配置对象
     */
    private void pushMulMessage(ChatContext context, ProcessDetailConfig processDetailConfig) {
        // A null or zero estimate means no earlier step has set a finish time, so scheduling
        // starts from now.
        Long completionTimestamp = context.getEstimatedCompletionTs();
        if(completionTimestamp == null || completionTimestamp == 0){
            completionTimestamp = System.currentTimeMillis();
        }
        int size = processDetailConfig.getStepDetailMsgList().size();
        Long refreshTime = processDetailConfig.getRefreshTime();

        // For example, 3 messages with a refreshTime of 2 seconds reserve 3 * 2 * 1000 = 6000 ms.
        long nodeEstimatedTime =  (size * refreshTime * 1000L);
        //如果上个流程已超时，则从当前时间开始计算，否则使用原始时间
        if(completionTimestamp < System.currentTimeMillis()){
            completionTimestamp = System.currentTimeMillis();
        }
        // This call blocks through the waits and sleeps. The new estimate is measured from the
        // start time chosen above, not from when pushing actually ends.
        pushProcessDetail(completionTimestamp,context,processDetailConfig);
        // This writes to the context parameter and its stored copy. ThinkHandler sleeps until 500 ms
        // past this value.
        context.updateEstimatedCompletionTs(completionTimestamp + nodeEstimatedTime);
    }

    /**
     * 实际执行消息推送逻辑，包含每条消息的发送及间隔控制。
     * <p>
     * 操作流程：
     * <ul>
     *   <li>等待工作流步骤序号到达当前步骤</li>
     *   <li>按类型查找 ProcessDetail 并置为 LOADING，之前的步骤置为 SUCCESS</li>
     *   <li>逐条追加 stepDetail 消息，按刷新时间间隔通过 MessageManager 推送给前端</li>
     *   <li>更新状态后再次推送，并记录下一个步骤序号</li>
     * </ul>
     * </p>
     *
     * @param scheduledStartTime 计划推送开始的系统时间（毫秒）
     * @param context 当前聊天上下文，用来操作当前线程上下文
     * @param processDetailConfig 包含消息内容的步骤配置对象
     */
    private void pushProcessDetail(Long scheduledStartTime, ChatContext context, ProcessDetailConfig processDetailConfig) {
        // The step index is compared against the value that CallBackUtils stores for this
        // processId. Each finished run stores stepIndex + 1, which releases the handler configured
        // for the next step.
        int stepIndex = processDetailConfig.getStepIndex();

        //等待轮到当前步骤，最多等待 60 次，每次 5 秒
        int i = 0;
        // At most 60 waits of 5 seconds each, so about 300 seconds in total. After that the step
        // is pushed even if the stored index never matched.
        while(i < 60 && CallBackUtils.loadWorkflowStepIndex(context.getProcessId()) != stepIndex){
            try{
                Thread.sleep(5000);
                i++;
            }catch(Exception e){
                // An interrupted wait ends the call here without advancing the stored step index.
                throw new KDBizException(e.getMessage());
            }
        }
        String processDetailType = processDetailConfig.getType();
        Long refreshTime = processDetailConfig.getRefreshTime();
        List<String> stepDetailMsgList = processDetailConfig.getStepDetailMsgList();
        kd.laver.dfa.common.chat.entity.process.Process process = new kd.laver.dfa.common.chat.entity.process.Process();
        // The process comes from the cache entry of the thread's current context, not from the
        // context parameter. With no current context, an empty Process is used: its details end up
        // empty, no match is found, and only the step index is advanced.
        if(ChatContext.hasCurrent()){
            ChatMessageCache cache = MessageCacheHolder.getCacheMessage(ChatContext.getCurrent().getProcessId());
            process = cache.getMessage().getProcess();
        }
        List<ProcessDetail> details = process.getDetails();
        if(CollectionUtils.isEmpty(details)){
            details = new ArrayList();
            process.setDetails(details);
        }

        ProcessDetail detail = null;
        //目标步骤置为加载中，其之前的步骤置为成功
        for (ProcessDetail processDetail : details) {
            // Only the first detail whose type matches is used. For example, with types [A, B, C]
            // and config type B, A becomes SUCCESS, B becomes LOADING, and C is left unchanged.
            if (processDetail.getType().equals(processDetailType)) {
                detail = processDetail;
                detail.setStatus(StatusType.LOADING.getValue());
                break;
            }
            processDetail.setStatus(StatusType.SUCCESS.getValue());
        }
        if(detail == null){
            // The step index is still advanced when no detail matches, so a handler waiting on the
            // next step is not held for the full timeout.
            CallBackUtils.saveWorkflowStepIndex(context.getProcessId(), stepIndex+1);
            return;
        }
        Map<String, String> multiLangMap = getMultiLangMap();

        if(detail.getList() == null){
            detail.setList(new ArrayList());
        }
        List<ProcessData> dataList = detail.getList();
        ProcessData processData = new ProcessData();
        processData.setTitle(processDetailConfig.getTitle());
        processData.setStatus(StatusType.LOADING.getValue());
        // Each run appends a new ProcessData entry under the detail, so repeated steps of the same
        // type stack their entries in order.
        dataList.add(processData);
        for (String stepDetailMsg : stepDetailMsgList) {
            // A line that exactly matches one of the fixed texts is replaced by its localized
            // resource string. Any other line is shown as given.
            if(multiLangMap.containsKey(stepDetailMsg)){
                stepDetailMsg = multiLangMap.get(stepDetailMsg);
            }

            // Lines build up separated by newlines, and each push sends the whole text gathered so
            // far, so the front end sees the step grow one line at a time.
            processData.setText(StringUtils.isNotBlank(processData.getText()) ?  processData.getText() + "\n" + stepDetailMsg : stepDetailMsg);
            MessageManager.pushProcess(process);
           // A refreshTime of 0 pushes every line straight away with no pause.
           if(refreshTime != 0){
               try{
                   Thread.sleep(refreshTime * 1000);
               }catch (Exception e){
                   // The index is advanced before the exception is thrown, so the next step can
                   // still proceed after an interruption.
                   CallBackUtils.saveWorkflowStepIndex(context.getProcessId(), stepIndex+1);
                   throw new KDBizException(e.getMessage());
               }
           }
        }
        //展示完成后，重新通知前端
        if(!stepDetailMsgList.isEmpty()){
            processData.setStatus(StatusType.SUCCESS.getValue());
        }
        // The detail itself is closed only when lastStep is TRUE. A null value is treated as
        // false, which leaves the detail LOADING so later steps of the same type can add to it.
        if(Boolean.TRUE.equals(processDetailConfig.getLastStep())){
            detail.setStatus(StatusType.SUCCESS.getValue());
        }
        MessageManager.pushProcess(process);
        CallBackUtils.saveWorkflowStepIndex(context.getProcessId(), stepIndex+1);
    }

    //固定步骤文本到其多语言文本的映射
    Map<String, String> getMultiLangMap(){
        // The map is rebuilt on every call, so the resource strings are loaded again for each
        // pushed step.
        Map<String, String> multiLangMap = new HashMap<>();
        // The key is the literal text as it arrives in the step messages. The value is loaded by
        // loadKDString using this resource key and project name.
        multiLangMap.put("作为专业的财报分析规划Agent，我将对您指定公司的财报进行多维度深度解读。基于全局视角，我会智能调度并整合竞争环境研判、产业趋势剖析、核心业务演进评估和战略成效追踪等模块。在此过程中，结合行业特征与企业战略背景，对三大报表数据进行校验与洞察，敏锐识别异常与潜在风险，全面评估运营管理水平。最终，为您输出数据准确、专业严谨、观点鲜明且通俗易懂的财报分析方案。",
                ResManagerCustom.loadKDString("作为专业的财报分析规划Agent，我将对您指定公司的财报进行多维度深度解读。基于全局视角，我会智能调度并整合竞争环境研判、产业趋势剖析、核心业务演进评估和战略成效追踪等模块。在此过程中，结合行业特征与企业战略背景，对三大报表数据进行校验与洞察，敏锐识别异常与潜在风险，全面评估运营管理水平。最终，为您输出数据准确、专业严谨、观点鲜明且通俗易懂的财报分析方案。", "MultiMsgHandler_0", "laver-dfa-agent"));
        multiLangMap.put("作为专业的财报分析规划 Agent，我将对您指定的两家公司财报进行多维度、结构化的对比分析。我将重点围绕核心财务指标与经营成果，智能调度竞争分析、盈利能力、现金流状况与战略执行等模块，结合行业背景与战略方向，深入解读三大报表数据，逐项对比两家公司的财务表现与战略差异，提炼关键洞察。最终，为您输出逻辑清晰、数据准确、观点鲜明的财报对比分析方案，帮助您深入识别两家企业的相对优势与潜在风险。",
                ResManagerCustom.loadKDString("作为专业的财报分析规划 Agent，我将对您指定的两家公司财报进行多维度、结构化的对比分析。我将重点围绕核心财务指标与经营成果，智能调度竞争分析、盈利能力、现金流状况与战略执行等模块，结合行业背景与战略方向，深入解读三大报表数据，逐项对比两家公司的财务表现与战略差异，提炼关键洞察。最终，为您输出逻辑清晰、数据准确、观点鲜明的财报对比分析方案，帮助您深入识别两家企业的相对优势与潜在风险。","MultiMsgHandler_1", "laver-dfa-agent"));

        return multiLangMap;
    }
}
