/*
 * Reads stockCodeF and quarterlyPeriod from the parameters and returns an empty result map, with
 * no other effect.
 */
package kd.laver.dfa.agent.action.fireportanalysis;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SingleSummarizePlugin implements IGPTAction {

    private static final Log logger = LogFactory.getLog(SingleSummarizePlugin.class);

    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        String stockCodeF = params.get("stockCodeF");
        String quarterlyPeriod = params.get("quarterlyPeriod");
        return new HashMap<>();
    }
}
