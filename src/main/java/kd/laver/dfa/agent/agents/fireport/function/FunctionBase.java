/*
 * Defines a base for named functions that a language model can call. Each function carries a
 * schema (description, parameter schema, required parameter names and return schema), and
 * toMapDefinition renders it as a nested map shaped like a JSON-schema function definition. The
 * call method wraps the subclass's execute: it checks the required arguments, serializes the
 * output to JSON text, and turns validation failures and exceptions into a result map whose "code"
 * is "0" on success and "1" on error. Subclasses built with the no-argument constructor must run
 * initializeFunctionProperties before toMapDefinition or call, because the fields stay null until
 * then.
 */
package kd.laver.dfa.agent.agents.fireport.function;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.common.utils.JsonUtils;

public abstract class FunctionBase {
    private static final Log logger = LogFactory.getLog(FunctionBase.class);

    private static final String DEFAULT_TYPE = "function";
    private static final String PARAM_OUTPUT_MD_FILE = "output_md_file";
    private static final String PARAM_TYPE_OBJECT = "object";
    private static final String PARAM_TYPE_STRING = "str";
    /**
     * Codes are compared as strings by isSuccessCode, so a result whose "code" is not the exact
     * String "0" counts as a failure.
     */
    private static final String RETURN_CODE_SUCCESS = "0";
    private static final String RETURN_CODE_ERROR = "1";
    private static final String MD_SUFFIX = ".md";
    private static final String ABSTRACT_SUFFIX = "_abstract";

    protected String name;
    public String getName() {
        return name;
    }
    protected String type;
    protected String description;
    protected List<String> requiredParameters;
    protected Map<String, Object> returnSchema;
    /**
     * Keyed by parameter name; each inner map holds "type" and "description" strings. After
     * initialization it always has an output_md_file entry.
     */
    protected Map<String, Map<String, String>> parameterSchema;

    /**
     * Leaves every field null, so a subclass using this constructor has to call
     * initializeFunctionProperties itself.
     */
    protected FunctionBase() {

    }

    public FunctionBase(
        String name,
        String description,
        Map<String,Map<String, String>> parameterSchema,
        List<String> requiredParameters,
        Map<String, Object> returnSchema)
    {
        initializeFunctionProperties(name, description, parameterSchema, requiredParameters, returnSchema);
    }

    /**
     * A null name throws NullPointerException before any field is set. A null description becomes
     * "", and null collections become empty ones. The non-null collections are copied one level
     * deep into new containers, so the caller's top-level list and maps can change later without
     * affecting this function, but the inner parameter maps are still shared.
     */
    protected void initializeFunctionProperties(
            String name,
            String description,
            Map<String, Map<String, String>> parameterSchema,
            List<String> requiredParameters,
            Map<String, Object> returnSchema)
    {
        Objects.requireNonNull(name, "函数名称不能为空");
        this.name = name;
        this.type = DEFAULT_TYPE;
        this.description = Objects.isNull(description) ? "" : description;
        this.requiredParameters = requiredParameters != null ? new ArrayList<String>(requiredParameters) : new ArrayList<String>();
        this.returnSchema = returnSchema != null ? new HashMap<String, Object>(returnSchema) : new HashMap<String, Object>();
        this.parameterSchema = parameterSchema != null ? new HashMap<String, Map<String, String>>(parameterSchema) : new HashMap<String, Map<String, String>>();
        // An entry the caller supplied for output_md_file is kept unchanged. The default one is
        // not added to requiredParameters, so the parameter stays optional.
        if (!this.parameterSchema.containsKey(PARAM_OUTPUT_MD_FILE)) {
            Map<String, String> outputMdFileParam = new HashMap<String,String>();
            outputMdFileParam.put("type", PARAM_TYPE_STRING);
            outputMdFileParam.put("description", "最终Function调用的结果保存到这个md文件");
            this.parameterSchema.put(PARAM_OUTPUT_MD_FILE, outputMdFileParam);
        }
    }

    /**
     * The LinkedHashMap keeps the key order name, type, description, parameters, returns. The
     * nested "properties", "required" and "returns" values are this object's own collections, not
     * copies.
     */
    public Map<String, Object> toMapDefinition() {
        Map<String, Object> definitionMap = new LinkedHashMap<String, Object>();
        definitionMap.put("name", this.name);
        definitionMap.put("type", this.type);
        definitionMap.put("description", this.description);

        Map<String, Object> paramsMap = new LinkedHashMap<String, Object>();
        paramsMap.put("type", PARAM_TYPE_OBJECT);
        paramsMap.put("properties", this.parameterSchema);
        paramsMap.put("required", this.requiredParameters);
        definitionMap.put("parameters", paramsMap);

        definitionMap.put("returns", this.returnSchema);
        return definitionMap;
    }

    public abstract Object execute(Map<String,Object> arguments) throws Exception;

    /**
     * Steps run in this order: build the default result, check the required arguments, run
     * execute, then serialize. A null arguments map throws before the try block, so that
     * NullPointerException reaches the caller instead of being turned into an error result.
     */
    public Map<String, Object> call(Map<String, Object> arguments) {
        Objects.requireNonNull(arguments, "函数参数不能为空");
        Map<String, Object> callResult = initializeCallResult();
        try {
            validateRequiredParameters(arguments, callResult);
            // Missing parameters are reported through callResult rather than by an exception, so
            // the code has to be checked here to keep execute from running.
            if (!isSuccessCode(callResult)) {
                return callResult;
            }
            Object outputObject = execute(arguments);
            String outputText = JsonUtils.serializeObject(outputObject);
            callResult.put("output_text", outputText);
        } catch (IllegalArgumentException e) {
            logger.warn("函数 {} 调用参数校验失败: {}", this.name, e.getMessage());
            populateErrorResult(callResult, "参数校验失败: " + e.getMessage());
        } catch (IOException e) {
            logger.error("函数 {} 文件操作失败: {}", this.name, e.getMessage(), e);
            populateErrorResult(callResult, "文件写入失败: " + e.getMessage());
        } catch (Exception e) {
            logger.error("函数 {} 执行时发生未捕获的错误: {}", this.name, e.getMessage(), e);
            populateErrorResult(callResult, String.format("Func %s 调用报错: %s", this.name, e.getMessage()));
        }
        return callResult;
    }

    /**
     * Every key starts as "" except code, so a caller reading output_text after a failure gets ""
     * rather than null.
     */
    private Map<String, Object> initializeCallResult() {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("code", RETURN_CODE_SUCCESS);
        result.put("msg", "");
        result.put("output_text", "");
        result.put(PARAM_OUTPUT_MD_FILE, "");
        result.put("output_text" + ABSTRACT_SUFFIX, "");
        result.put(PARAM_OUTPUT_MD_FILE + ABSTRACT_SUFFIX, "");
        return result;
    }

    /**
     * Only containsKey is checked, so a key that is present with a null value passes. For example,
     * with required [a, b] and arguments {a: 1}, code becomes "1" and the message ends with "b".
     * Missing names are listed in the order of the required list.
     */
    private void validateRequiredParameters(Map<String, Object> arguments, Map<String, Object> callResult) {
        List<String> missingParameters = this.requiredParameters.stream()
                .filter(paramName -> !arguments.containsKey(paramName))
                .collect(Collectors.toList());
        if (!missingParameters.isEmpty()) {
            String errorMessage = "Function调用出错:\n参数缺失:" + String.join(",", missingParameters);
            populateErrorResult(callResult, errorMessage);
        }
    }

    private void populateErrorResult(Map<String, Object> callResult, String errorMessage) {
        callResult.put("code", RETURN_CODE_ERROR);
        callResult.put("msg", errorMessage);
    }

    /**
     * A result map without a "code" key gives false. A null map throws NullPointerException.
     */
    public static boolean isSuccessCode(Map<String, Object> callResult) {
        return RETURN_CODE_SUCCESS.equals(callResult.get("code"));
    }
}
