/*
 * Passes the two stock names through and caches them, together with a language-chosen prompt id
 * and the raw prompt_output, under the current process id so a later model call can read them.
 */
package kd.laver.dfa.agent.action.fireportpk;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.gpt.IGPTAction;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.agent.mservice.workflow.utils.CallBackUtils;
import kd.laver.dfa.common.chat.entity.ChatContext;

/**
 * the class is summarize report.
 *
 */
public class SummarizePlugin implements IGPTAction {

    private static final Log logger = LogFactory.getLog(SummarizePlugin.class);

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        String stockCodeF = params.get("stockCodeF");
        String stockCodeS = params.get("stockCodeS");

        String stockNameF = params.get("stockNameF");
        String stockNameS = params.get("stockNameS");

        String quarterlyPeriod = params.get("quarterlyPeriod");
        Map<String, String> map = new HashMap<>();

        map.put("stockNameF", stockNameF);
        map.put("stockNameS", stockNameS);
        // zh_CN selects the first id and every other language the second; a missing current
        // ChatContext fails here.
        Long promptId = ChatContext.getCurrent().getLang().equals(Lang.zh_CN) ? 2192153438056999936L : 2214688314600990720L;
        HashMap<String, Object> cache = new HashMap<>();
        cache.put("promptId", promptId);
        cache.put("prompt_output", params.get("prompt_output"));
        // Added after promptId and prompt_output with no shared keys, so the cache ends with four
        // entries: promptId, prompt_output, stockNameF and stockNameS.
        cache.putAll(map);
        // The returned map holds only the two names; the prompt output travels on only through
        // this cache.
        CallBackUtils.cacheLLMInvokeParam(ChatContext.getCurrent().getProcessId(), cache);
        return map;
    }

}
