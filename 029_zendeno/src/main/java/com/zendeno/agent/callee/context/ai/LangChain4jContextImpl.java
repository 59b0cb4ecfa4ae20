/*
 * Adapts LangChain4j requests, messages, responses and models to the agent's RequestAccessor
 * interface. Every library type is reached through Class.forName and reflective handles, with no
 * compile-time references to the library. The static block resolves these handles in independent
 * groups. A failing group keeps the handles resolved before the failure and leaves the rest null,
 * and each accessor checks the handles it needs before using them. Most accessors catch any
 * Throwable and fall back to null, an empty string, zero or the unknown-model marker. Model names
 * are tried from the chat request first, then the model's default parameters, then Jlama-specific
 * reflection.
 */
package com.zendeno.agent.callee.context.ai;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ai.RequestAccessor;
import com.zendeno.agent.probe.proxy.ProbeClass;
import com.zendeno.agent.probe.proxy.ProbeClassBuilder;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class LangChain4jContextImpl implements RequestAccessor {
    public static final LangChain4jContextImpl INSTANCE = new LangChain4jContextImpl();
    /**
     * Returned wherever no model name can be determined. JlamaHelper returns it as well, so
     * callers see one marker for every failure path.
     */
    static final String UNKNOWN_MODEL = "<unknown model>";
    static final String JLAMA_CHAT_MODEL_CLASS = "dev.langchain4j.model.jlama.JlamaChatModel";
    static final String JLAMA_STREAMING_MODEL_CLASS = "dev.langchain4j.model.jlama.JlamaStreamingChatModel";

    /**
     * Each handle below may be null when its library class or method is absent. Every accessor
     * null-checks the handles it uses before invoking them.
     */
    private static final Method chatRequestParametersMethod;
    private static final Method chatRequestMessagesMethod;
    private static final Method modelNameMethod;
    private static final Method defaultRequestParametersMethod;
    private static final Method streamingDefaultRequestParametersMethod;
    private static final Method chatResponseMetadataMethod;
    private static final Method tokenUsageFromMetadataMethod;
    private static final Method inputTokenCountMethod;
    private static final Method outputTokenCountMethod;
    private static final Method messageTypeMethod;
    private static final Class<?> userMessageClass;
    private static final Method userMessageContentsMethod;
    private static final Class<?> textContentClass;
    private static final Method textContentTextMethod;
    private static final Class<?> systemMessageClass;
    private static final Method systemMessageTextMethod;
    private static final Class<?> aiMessageClass;
    private static final Method aiMessageTextMethod;
    private static final Method toolExecutionRequestsMethod;
    private static final Method toolRequestIdMethod;
    private static final Method toolRequestNameMethod;
    private static final Method toolRequestArgumentsMethod;
    private static final Class<?> toolResultMessageClass;
    private static final Method toolResultIdMethod;
    private static final Method toolResultNameMethod;
    private static final Method toolResultTextMethod;
    private static final Method embeddingModelNameMethod;
    private static final Method segmentTextMethod;
    private static final Method responseTokenUsageMethod;
    /**
     * Null when the proxy class could not be built, which makes invokeChat return null.
     */
    private static final ProbeClass handlerFactory;

    static {
        Method chatReqParamsMethod = null;
        Method chatReqMessagesMethod = null;
        Method modelNameMtd = null;
        Method chatResMetadataMethod = null;
        Method tokenUsageFromMetaMethod = null;
        Method inCountMethod = null;
        Method outCountMethod = null;
        Method defaultReqParamsMethod = null;
        // This group covers the request, response metadata and token usage handles. If a class or
        // method is missing, the handles after that point stay null.
        try {
            Class<?> chatReqClass = Class.forName("dev.langchain4j.model.chat.request.ChatRequest");
            chatReqParamsMethod = chatReqClass.getMethod("parameters");
            chatReqMessagesMethod = chatReqClass.getMethod("messages");
            Class<?> chatReqParamsClass = Class.forName("dev.langchain4j.model.chat.request.ChatRequestParameters");
            modelNameMtd = chatReqParamsClass.getMethod("modelName");
            chatResMetadataMethod = Class.forName("dev.langchain4j.model.chat.response.ChatResponse").getMethod("metadata");
            tokenUsageFromMetaMethod = Class.forName("dev.langchain4j.model.chat.response.ChatResponseMetadata").getMethod("tokenUsage");
            Class<?> tokenUsageCls = Class.forName("dev.langchain4j.model.output.TokenUsage");
            inCountMethod = tokenUsageCls.getMethod("inputTokenCount");
            outCountMethod = tokenUsageCls.getMethod("outputTokenCount");
            defaultReqParamsMethod = Class.forName("dev.langchain4j.model.chat.ChatModel").getMethod("defaultRequestParameters");
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
        }
        chatRequestParametersMethod = chatReqParamsMethod;
        chatRequestMessagesMethod = chatReqMessagesMethod;
        modelNameMethod = modelNameMtd;
        defaultRequestParametersMethod = defaultReqParamsMethod;
        chatResponseMetadataMethod = chatResMetadataMethod;
        tokenUsageFromMetadataMethod = tokenUsageFromMetaMethod;
        inputTokenCountMethod = inCountMethod;
        outputTokenCountMethod = outCountMethod;

        Method typeMethod = null;
        Class<?> userMessageCls = null;
        Method userMessageContentsMtd = null;
        Class<?> textContentCls = null;
        Method textContentTextMtd = null;
        Class<?> systemMessageCls = null;
        Method systemMessageTextMtd = null;
        Class<?> aiMessageCls = null;
        Method aiMessageTextMtd = null;
        Method toolExecReqsMethod = null;
        Method toolReqIdMethod = null;
        Method toolReqNameMethod = null;
        Method toolReqArgsMethod = null;
        Class<?> toolResultMessageCls = null;
        Method toolResultIdMtd = null;
        Method toolResultNameMtd = null;
        Method toolResultTextMtd = null;
        // The message-type group is resolved on its own, so rendering message contents still works
        // when the request or response handles above failed.
        try {
            typeMethod = Class.forName("dev.langchain4j.data.message.ChatMessage").getMethod("type");
            Class<?> userMsgClass = Class.forName("dev.langchain4j.data.message.UserMessage");
            userMessageCls = userMsgClass;
            userMessageContentsMtd = userMsgClass.getMethod("contents");
            Class<?> textContentClass = Class.forName("dev.langchain4j.data.message.TextContent");
            textContentCls = textContentClass;
            textContentTextMtd = textContentClass.getMethod("text");
            Class<?> systemMsgClass = Class.forName("dev.langchain4j.data.message.SystemMessage");
            systemMessageCls = systemMsgClass;
            systemMessageTextMtd = systemMsgClass.getMethod("text");
            Class<?> aiMsgClass = Class.forName("dev.langchain4j.data.message.AiMessage");
            aiMessageCls = aiMsgClass;
            aiMessageTextMtd = aiMsgClass.getMethod("text");
            toolExecReqsMethod = aiMsgClass.getMethod("toolExecutionRequests");
            Class<?> toolExecReqClass = Class.forName("dev.langchain4j.agent.tool.ToolExecutionRequest");
            toolReqIdMethod = toolExecReqClass.getMethod("id");
            toolReqNameMethod = toolExecReqClass.getMethod("name");
            toolReqArgsMethod = toolExecReqClass.getMethod("arguments");
            Class<?> toolExecResMsgClass = Class.forName("dev.langchain4j.data.message.ToolExecutionResultMessage");
            toolResultMessageCls = toolExecResMsgClass;
            toolResultIdMtd = toolExecResMsgClass.getMethod("id");
            toolResultNameMtd = toolExecResMsgClass.getMethod("toolName");
            toolResultTextMtd = toolExecResMsgClass.getMethod("text");
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
        }
        messageTypeMethod = typeMethod;
        userMessageClass = userMessageCls;
        userMessageContentsMethod = userMessageContentsMtd;
        textContentClass = textContentCls;
        textContentTextMethod = textContentTextMtd;
        systemMessageClass = systemMessageCls;
        systemMessageTextMethod = systemMessageTextMtd;
        aiMessageClass = aiMessageCls;
        aiMessageTextMethod = aiMessageTextMtd;
        toolExecutionRequestsMethod = toolExecReqsMethod;
        toolRequestIdMethod = toolReqIdMethod;
        toolRequestNameMethod = toolReqNameMethod;
        toolRequestArgumentsMethod = toolReqArgsMethod;
        toolResultMessageClass = toolResultMessageCls;
        toolResultIdMethod = toolResultIdMtd;
        toolResultNameMethod = toolResultNameMtd;
        toolResultTextMethod = toolResultTextMtd;

        Method embeddingModelNameMtd = null;
        Method segmentTextMtd = null;
        Method responseTokenUsageMtd = null;
        // The embedding and text-segment group is independent of the chat groups and feeds
        // getModelName, getRequestName and getOutput.
        try {
            embeddingModelNameMtd = Class.forName("dev.langchain4j.model.embedding.EmbeddingModel").getMethod("modelName");
            segmentTextMtd = Class.forName("dev.langchain4j.data.segment.TextSegment").getMethod("text");
            responseTokenUsageMtd = Class.forName("dev.langchain4j.model.output.Response").getMethod("tokenUsage");
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
        }
        embeddingModelNameMethod = embeddingModelNameMtd;
        segmentTextMethod = segmentTextMtd;
        responseTokenUsageMethod = responseTokenUsageMtd;

        ProbeClass handler = null;
        try {
            // Builds a proxy class implementing StreamingChatResponseHandler for invokeChat to
            // instantiate. Unlike the other groups, a failure here is not passed to ProbeHandler;
            // it only leaves the factory null.
            handler = ProbeClassBuilder.createProxyClass(Class.forName("dev.langchain4j.model.chat.response.StreamingChatResponseHandler"),
                    "com/jprofiler/agent/callee/Lc4jHandler", false, ProbeClassBuilder.ProxyModifier.FINAL,
                    ProbeClassBuilder.ProxyModifier.NONE, ProbeClassBuilder.ProxyModifier.FINAL, true);
        } catch (Throwable t) {
            handler = null;
        }
        handlerFactory = handler;

        Method streamingDefaultReqParamsMethod = null;
        try {
            // Kept apart from the ChatModel lookup, so the streaming model path does not depend on
            // it.
            streamingDefaultReqParamsMethod = Class.forName("dev.langchain4j.model.chat.StreamingChatModel").getMethod("defaultRequestParameters");
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
        }
        streamingDefaultRequestParametersMethod = streamingDefaultReqParamsMethod;
    }

    @Override
    public List<?> getMessages(Object chatRequest) {
        // Returns null rather than an empty list when the request or handle is missing or the call
        // fails, so callers must check for null.
        if (chatRequest == null || chatRequestMessagesMethod == null) {
            return null;
        }
        try {
            return (List) chatRequestMessagesMethod.invoke(chatRequest);
        } catch (Throwable e) {
            return null;
        }
    }

    @Override
    public Object getMessageRole(Object message) {
        if (message == null || messageTypeMethod == null) {
            return null;
        }
        try {
            // Returns the value of type() unconverted, or null on failure.
            return messageTypeMethod.invoke(message);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Renders a message as text by testing its runtime class in this order: AI message, tool
     * result, system message, user message, and finally toString. Any reflective failure or bad
     * cast returns an empty string.
     */
    @Override
    public String getMessageContent(Object message) {
        if (message == null) {
            return "";
        }
        try {
            // A String cast failure here lands in the outer catch and yields an empty string.
            if (aiMessageClass != null && aiMessageTextMethod != null && aiMessageClass.isInstance(message)) {
                String message2 = (String) aiMessageTextMethod.invoke(message);
                // Tool calls are appended only when all four tool-request handles resolved.
                // Otherwise the AI text alone is returned, which may be null.
                if (toolExecutionRequestsMethod != null && toolRequestIdMethod != null && toolRequestNameMethod != null
                        && toolRequestArgumentsMethod != null) {
                    Collection requests = (Collection) toolExecutionRequestsMethod.invoke(message);
                    if (requests != null && !requests.isEmpty()) {
                        Iterator it = requests.iterator();
                        while (it.hasNext()) {
                            Object toolExecutionRequest = it.next();
                            // A null text becomes empty so that the first call gets no leading
                            // newline; non-empty text gets a newline before each call. Example:
                            // text Hi with one call of id 1, name f and arguments {} gives Hi, a
                            // newline, then ToolCall(id: 1, name: f, argument: {}).
                            if (message2 == null) {
                                message2 = "";
                            } else if (!message2.isEmpty()) {
                                message2 = message2 + "\n";
                            }
                            String id = (String) toolRequestIdMethod.invoke(toolExecutionRequest);
                            String name = (String) toolRequestNameMethod.invoke(toolExecutionRequest);
                            String arguments = (String) toolRequestArgumentsMethod.invoke(toolExecutionRequest);
                            message2 = (message2 + "ToolCall(id: " + id + ", name: " + name) + ", argument: " + arguments + ")";
                        }
                    }
                }
                return message2;
            }
            // Read as: when the message is not a usable tool result, try the other kinds here. The
            // tool result formatting comes after this block.
            if (toolResultMessageClass == null || toolResultIdMethod == null || toolResultNameMethod == null
                    || toolResultTextMethod == null || !toolResultMessageClass.isInstance(message)) {
                if (systemMessageClass != null && systemMessageTextMethod != null && systemMessageClass.isInstance(message)) {
                    return (String) systemMessageTextMethod.invoke(message);
                }
                if (userMessageClass == null || userMessageContentsMethod == null || textContentClass == null
                        || textContentTextMethod == null || !userMessageClass.isInstance(message)) {
                    // Unknown message kinds, and user messages when their handles are missing,
                    // fall back to the object's own toString.
                    return message.toString();
                }
                Collection contents = (Collection) userMessageContentsMethod.invoke(message);
                // A user message with null or empty contents renders as an empty string.
                if (contents == null || contents.isEmpty()) {
                    return "";
                }
                StringBuilder sb = new StringBuilder();
                Iterator it2 = contents.iterator();
                while (it2.hasNext()) {
                    Object textContent = it2.next();
                    // Parts are separated by newlines. Parts that are not TextContent are appended
                    // through their toString.
                    if (sb.length() > 0) {
                        sb.append("\n");
                    }
                    if (textContentClass.isInstance(textContent)) {
                        sb.append(textContentTextMethod.invoke(textContent));
                    } else {
                        sb.append(textContent);
                    }
                }
                return sb.toString();
            }
            String id2 = (String) toolResultIdMethod.invoke(message);
            String name2 = (String) toolResultNameMethod.invoke(message);
            String text = (String) toolResultTextMethod.invoke(message);
            // For id 7, tool name search and text ok, the result is ToolResponse(id: 7, name:
            // search, data: ok).
            return "ToolResponse(id: " + id2 + ", name: " + name2 + ", data: " + text + ")";
        } catch (Throwable e) {
            return "";
        }
    }

    @Override
    public String getModelName(Object embeddingModel) {
        // Reads the embedding model's modelName(). A null input, missing handle, non-String result
        // or failure all map to the unknown-model marker.
        if (embeddingModel == null || embeddingModelNameMethod == null) {
            return UNKNOWN_MODEL;
        }
        try {
            Object result = embeddingModelNameMethod.invoke(embeddingModel);
            if (!(result instanceof String)) {
                return UNKNOWN_MODEL;
            }
            return (String) result;
        } catch (Throwable e) {
            return UNKNOWN_MODEL;
        }
    }

    @Override
    public String getRequestName(Object textSegment) {
        // Returns the text segment's text, or an empty string on null input, a missing handle, a
        // non-String result or a failure.
        if (textSegment == null || segmentTextMethod == null) {
            return "";
        }
        try {
            Object result = segmentTextMethod.invoke(textSegment);
            if (!(result instanceof String)) {
                return "";
            }
            return (String) result;
        } catch (Throwable e) {
            return "";
        }
    }

    @Override
    public Object getOutput(Object response) {
        // Returns the response's tokenUsage object unconverted. Pass it to getInputTokens and
        // getOutputTokens to read the counts.
        if (response == null || responseTokenUsageMethod == null) {
            return null;
        }
        try {
            return responseTokenUsageMethod.invoke(response);
        } catch (Throwable e) {
            return null;
        }
    }

    @Override
    public int getInputTokens(Object tokenUsage) {
        // A null input, missing handle, non-numeric result or failure reads as 0, so 0 does not
        // distinguish an unknown count from a real zero. Counts are narrowed with intValue.
        if (tokenUsage == null || inputTokenCountMethod == null) {
            return 0;
        }
        try {
            Object result = inputTokenCountMethod.invoke(tokenUsage);
            if (!(result instanceof Number)) {
                return 0;
            }
            return ((Number) result).intValue();
        } catch (Throwable e) {
            return 0;
        }
    }

    @Override
    public int getOutputTokens(Object tokenUsage) {
        // Same rules as getInputTokens, applied to the output count.
        if (tokenUsage == null || outputTokenCountMethod == null) {
            return 0;
        }
        try {
            Object result = outputTokenCountMethod.invoke(tokenUsage);
            if (!(result instanceof Number)) {
                return 0;
            }
            return ((Number) result).intValue();
        } catch (Throwable e) {
            return 0;
        }
    }

    @Override
    public Object getMessageList(Object chatResponse) {
        // Walks from the response to its metadata and then to tokenUsage, stopping with null when
        // metadata is null. The result is meant for the token count accessors.
        if (chatResponse == null || chatResponseMetadataMethod == null || tokenUsageFromMetadataMethod == null) {
            return null;
        }
        try {
            Object metadata = chatResponseMetadataMethod.invoke(chatResponse);
            if (metadata == null) {
                return null;
            }
            return tokenUsageFromMetadataMethod.invoke(metadata);
        } catch (Throwable e) {
            return null;
        }
    }

    @Override
    public String getMessageText(Object chatRequest, Object model) {
        // Resolves a name for a streaming model. A name set on the request wins, then
        // StreamingChatModel's default parameters, then the Jlama streaming fallback, then the
        // unknown marker.
        String fromRequest = getModelNameFromRequest(chatRequest);
        if (fromRequest != null) {
            return fromRequest;
        }
        if (model != null) {
            if (streamingDefaultRequestParametersMethod != null && modelNameMethod != null) {
                try {
                    // A failure while reading the defaults is swallowed, so the Jlama check below
                    // still runs.
                    Object defaultRequestParameters = streamingDefaultRequestParametersMethod.invoke(model);
                    if (defaultRequestParameters != null) {
                        Object modelName = modelNameMethod.invoke(defaultRequestParameters);
                        if (modelName instanceof String) {
                            return (String) modelName;
                        }
                    }
                } catch (Throwable th) {
                }
            }
            // The class name must match exactly, so subclasses of the Jlama streaming model do not
            // reach this fallback.
            if (model.getClass().getName().equals(JLAMA_STREAMING_MODEL_CLASS)) {
                return getJlamaStreamingModelName(model);
            }
        }
        return UNKNOWN_MODEL;
    }

    @Override
    public String getMessageLabel(Object chatRequest, Object model) {
        // Same order as getMessageText, but it reads defaults through the ChatModel handle and
        // falls back to the non-streaming Jlama model.
        String fromRequest = getModelNameFromRequest(chatRequest);
        if (fromRequest != null) {
            return fromRequest;
        }
        if (model != null) {
            if (defaultRequestParametersMethod != null && modelNameMethod != null) {
                try {
                    // Errors from the model's defaults are ignored here too, leaving the Jlama and
                    // unknown fallbacks available.
                    Object defaultRequestParameters = defaultRequestParametersMethod.invoke(model);
                    if (defaultRequestParameters != null) {
                        Object modelName = modelNameMethod.invoke(defaultRequestParameters);
                        if (modelName instanceof String) {
                            return (String) modelName;
                        }
                    }
                } catch (Throwable th) {
                }
            }
            if (model.getClass().getName().equals(JLAMA_CHAT_MODEL_CLASS)) {
                return getJlamaChatModelName(model);
            }
        }
        return UNKNOWN_MODEL;
    }

    private String getJlamaChatModelName(Object model) {
        return JlamaHelper.modelName(model);
    }

    private String getJlamaStreamingModelName(Object model) {
        return JlamaHelper.streamingModelName(model);
    }

    private static String getModelNameFromRequest(Object chatRequest) {
        // Returns null instead of the unknown marker so callers know to try other sources. For
        // example, a request whose parameters have a null modelName falls through to the model's
        // defaults.
        if (chatRequest == null || chatRequestParametersMethod == null || modelNameMethod == null) {
            return null;
        }
        try {
            Object parameters = chatRequestParametersMethod.invoke(chatRequest);
            if (parameters == null) {
                return null;
            }
            Object modelName = modelNameMethod.invoke(parameters);
            if (!(modelName instanceof String)) {
                return null;
            }
            return (String) modelName;
        } catch (Throwable e) {
            return null;
        }
    }

    @Override
    public Object invokeChat(Object model, Object request, Object handler) {
        // The model, request, handler and proxy factory must all be present. Otherwise nothing is
        // created and null is returned.
        if (model == null || handlerFactory == null || request == null || handler == null) {
            return null;
        }
        return handlerFactory.create(model, request, handler, 0);
    }
}
