/*
 * Parses the model's prompt output into a list of analysis ability names, optionally adds those
 * names as pending progress steps on the current chat process, and returns the cleaned catalogue
 * text with the names. invokeAction parses first, so malformed output throws before any process
 * update is pushed. pushCatalogue runs only when the isfirst flag is set. It takes the process
 * from the message cache keyed by the current process id, marks its first step successful, inserts
 * one step per name and pushes the process through MessageManager.
 */
package kd.laver.dfa.agent.action.fireportpk;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.business.enums.ReportAnalysisPromptEnum;
import kd.laver.dfa.common.chat.MessageCacheHolder;
import kd.laver.dfa.common.chat.MessageManager;
import kd.laver.dfa.common.chat.entity.ChatContext;
import kd.laver.dfa.common.chat.entity.process.Process;
import kd.laver.dfa.common.chat.entity.process.ProcessDetail;
import kd.laver.dfa.common.chat.enums.StatusType;
import kd.laver.dfa.common.chat.message.ChatMessageCache;
import kd.laver.dfa.common.utils.CollectionUtils;
import kd.laver.dfa.common.utils.JsonUtils;
import kd.laver.dfa.common.utils.LlmContentExtractUtils;
import kd.laver.dfa.common.utils.StringEscapeUtils;

public class CatalogFramePlugin implements IGPTAction {

    private static final Log logger = LogFactory.getLog(CatalogFramePlugin.class);

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        String catalogue = params.get("catalogue");
        String promptOutput = params.get("prompt_output");
        String isFirst = params.get("isfirst");
        List<String> abilityNames = extractionCapacity(promptOutput);
        // The match is exact and case-sensitive against "true", so "True", "1" or a missing flag
        // skip the push; calling equals on the constant keeps a null flag from throwing.
        if (Boolean.TRUE.toString().equals(isFirst)) {
            pushCatalogue(abilityNames);
        }

        Map<String, String> map = new HashMap<>();
        map.put("contents", catalogue.replaceAll("　", "").replaceAll(" ", ""));
        // The names go back as a JSON array string, e.g. ["A","B"].
        map.put("all", JsonUtils.serializeObject(abilityNames));
        return map;
    }

    protected void pushCatalogue(List<String> abilityNames) {
        Process process = new Process();
        if (ChatContext.hasCurrent()) {
            ChatMessageCache cache = MessageCacheHolder.getCacheMessage(ChatContext.getCurrent().getProcessId());
            process = cache.getMessage().getProcess();
        }
        // The first step is marked successful before the empty check, so it is set even when no
        // names were parsed.
        process.getDetails().get(0).setStatus(StatusType.SUCCESS.getValue());
        if (CollectionUtils.isEmpty(abilityNames)) {
            return;
        }
        List<ProcessDetail> processDetailList = process.getDetails();
        abilityNames.forEach(abilityName -> {
            ProcessDetail processDetail = new ProcessDetail();
            processDetail.setTitle(ReportAnalysisPromptEnum.getAnalysisNameForChineseName(abilityName));
            processDetail.setType(abilityName);
            // Each new step starts pending with an estimate of 10000 and an empty item list; its
            // type keeps the raw name while its title comes from the enum lookup.
            processDetail.setEstimatedTime(10000);
            processDetail.setStatus(StatusType.PENDING.getValue());
            processDetail.setList(new ArrayList<>());
            // Each step is inserted after the first one at its position in the names, so
            // names [A, B, C] give [first, A, B, C].
            processDetailList.add(1 + abilityNames.indexOf(abilityName), processDetail);
        });

        if (CollectionUtils.isEmpty(processDetailList)) {
            return;
        }
        MessageManager.pushProcess(process);
    }

    /**
     * Reverses Java-style escapes such as \" and \n, cuts the JSON part out of the model text and
     * reads it as a map of string lists. Any failure in these steps is logged and rethrown as
     * KDBizException carrying the raw output, and a result without an "all" key also throws, so
     * callers get either that list or an exception.
     */
    private static List<String> extractionCapacity(String promptOutput) {
        HashMap<String, List<String>> map = new HashMap<>();
        try {
            String json = StringEscapeUtils.unescapeJava(promptOutput);
            String result = LlmContentExtractUtils.extractJson(json);
            map = JsonUtils.deserializeObject(result, new TypeReference<HashMap<String, List<String>>>() {});
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException("parse prompt_output error. prompt_output is " + promptOutput);
        }
        if (!map.containsKey("all")) {
            throw new KDBizException("parse prompt_output error. analysis not exist. prompt_output is " + promptOutput);
        }
        return map.get("all");
    }

}
