/*
 * Wraps the shared JsonUtils: extractJsonFromText deserializes the entire text, not an embedded
 * fragment, into the requested type.
 */
package kd.laver.dfa.agent.agents.fireport.utils;

import com.fasterxml.jackson.core.type.TypeReference;

import kd.laver.dfa.common.utils.JsonUtils;

public class JSONUtils
{
    public static <T> T extractJsonFromText(String text,TypeReference<T> typeReference)
    {
        try{
            return JsonUtils.deserializeObject(text, typeReference);
        }
        catch(Exception e){
            // Any failure becomes an unchecked exception whose message carries the cause's string
            // form.
            throw new RuntimeException("JSON转换失败:"+e);
        }

    }
    public static String asPretty(Object obj)
    {
        return "";
    }
}
