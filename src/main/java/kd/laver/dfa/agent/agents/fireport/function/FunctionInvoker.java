/*
 * Runs a FunctionBase through call and turns the outcome into a Pair whose first element is text
 * for the model, holding either the trimmed output or an error message; the second element is
 * always "".
 */
package kd.laver.dfa.agent.agents.fireport.function;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.laver.dfa.common.utils.Pair;

public class FunctionInvoker {

    public static Pair<String,String> callFunction(
            FunctionBase func,
            String functionName,
            Map<String, Object> arguments,
            boolean isReturnFullOutput)
    {
        Objects.requireNonNull(functionName, "函数名称不能为空");
        Objects.requireNonNull(arguments, "参数映射不能为null");
        // A missing function gives an error text instead of an exception; a null name or null
        // arguments still throw.
        if (Objects.isNull(func)) {
            return new Pair(String.format("函数调用报错，函数%s不存在", functionName), "");
        }
        try {
            Map<String, Object> functionCallResult = func.call(arguments);
            if (!FunctionBase.isSuccessCode(functionCallResult)) {
                return new Pair(String.format("函数调用报错，函数: %s，错误信息：%s", functionName, functionCallResult.get("msg")), "");
            }
            // A null output gives "", and surrounding whitespace in the serialized output is
            // removed.
            String outputText = Optional.ofNullable(functionCallResult.get("output_text"))
                    .map(Object::toString)
                    .map(String::trim)
                    .orElse("");
            return new Pair(String.format("函数调用结束，函数%s，完整结果如下:\n%s", functionName, outputText), "");
        } catch (Exception e) {
            return new Pair(String.format("函数调用报错，函数%s: %s", functionName,  e.getMessage()), "");
        }
    }
}
