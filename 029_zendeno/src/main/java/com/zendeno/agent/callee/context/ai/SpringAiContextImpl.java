/*
 * Reads Spring AI chat and embedding objects, and Micrometer observation contexts, only through
 * reflection. A static block resolves the class and method handles once when the class loads. Each
 * group of lookups has its own try block, so a missing class or method leaves only that group's
 * handles null, and the failure goes to ProbeHandler.handleThrowable. Every accessor first checks
 * its input and handles for null, then catches any Throwable from invoking them, returning null, 0
 * or the unknown-model placeholder. bindRequest and createRequest pair put and remove on an
 * observation context under a key the caller chooses.
 */
package com.zendeno.agent.callee.context.ai;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ai.ModelAdapter;

import java.lang.reflect.Method;
import java.util.Collection;

/**
 * Holds no instance state, only the static handles resolved below, so the one shared instance can
 * serve every caller.
 */
public class SpringAiContextImpl implements ModelAdapter {

    public static final SpringAiContextImpl INSTANCE = new SpringAiContextImpl();

    /**
     * Returned by getText and getRole whenever the model name cannot be read, so those two methods
     * never return null.
     */
    private static final String UNKNOWN_MODEL = "<unknown model>";

    /**
     * Observation.Context.put(Object, Object). bindRequest requires both this handle and the
     * remove handle before it stores anything.
     */
    private static final Method contextPutMethod;

    private static final Method contextRemoveMethod;

    /**
     * ModelObservationContext.getRequest, invoked by getMessage.
     */
    private static final Method observationRequestMethod;

    /**
     * Prompt.getOptions; getRole chains it with optionsModelMethod to reach the chat model name.
     */
    private static final Method promptOptionsMethod;

    private static final Method optionsModelMethod;

    /**
     * ModelRequest.getInstructions, invoked by getInput.
     */
    private static final Method requestInstructionsMethod;

    /**
     * Content.getText. getStringContent reads this first for every message, before it adds any
     * tool details.
     */
    private static final Method contentTextMethod;

    private static final Method messageTypeMethod;

    /**
     * Start of the chain ChatResponse.getMetadata, then ChatResponseMetadata.getUsage, then
     * Usage.getPromptTokens or getCompletionTokens.
     */
    private static final Method responseMetadataMethod;

    private static final Method metadataUsageMethod;

    private static final Method usagePromptTokensMethod;

    private static final Method usageCompletionTokensMethod;

    /**
     * Used only for an isInstance check that decides whether getStringContent appends tool calls.
     */
    private static final Class<?> assistantMessageClass;

    /**
     * Accessor methods on AssistantMessage.ToolCall; each is looked up by its component name, with
     * no get prefix.
     */
    private static final Method toolCallsMethod;

    private static final Method toolCallIdMethod;

    private static final Method toolCallTypeMethod;

    private static final Method toolCallNameMethod;

    private static final Method toolCallArgumentsMethod;

    /**
     * Used only for an isInstance check that decides whether getStringContent appends tool
     * responses.
     */
    private static final Class<?> toolResponseMessageClass;

    private static final Method responsesMethod;

    private static final Method toolResponseIdMethod;

    private static final Method toolResponseNameMethod;

    private static final Method responseDataMethod;

    /**
     * Start of the chain EmbeddingRequest.getOptions, then EmbeddingOptions.getModel, which
     * getText follows.
     */
    private static final Method embeddingRequestOptionsMethod;

    private static final Method embeddingOptionsModelMethod;

    private static final Method embeddingResponseMetadataMethod;

    private static final Method embeddingUsageMethod;

    static {
        // The lookups are collected in locals and copied to the static finals after each try. A
        // static final must be definitely assigned exactly once, and an assignment inside the try
        // would leave it unassigned on the catch path.
        Method contextPutMethod1 = null;
        Method contextRemoveMethod1 = null;
        Method observationRequestMethod1 = null;
        Method promptOptionsMethod1 = null;
        Method optionsModelMethod1 = null;
        Method requestInstructionsMethod1 = null;
        Method contentTextMethod1 = null;
        Method messageTypeMethod1 = null;
        Method responseMetadataMethod1 = null;
        Method metadataUsageMethod1 = null;
        Method usagePromptTokensMethod1 = null;
        Method usageCompletionTokensMethod1 = null;
        try {
            Class<?> contextClass = Class.forName("io.micrometer.observation.Observation$Context");
            contextPutMethod1 = contextClass.getMethod("put", Object.class, Object.class);
            contextRemoveMethod1 = contextClass.getMethod("remove", Object.class);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        try {
            Class<?> modelObservationContext = Class.forName("org.springframework.ai.model.observation.ModelObservationContext");
            observationRequestMethod1 = modelObservationContext.getMethod("getRequest");
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        // All chat lookups share one try block, so a failure at any step leaves that handle and
        // every later handle in the block null. For example, if ChatResponseMetadata cannot be
        // loaded, the handles up to responseMetadataMethod are set, while metadataUsageMethod and
        // both token getters stay null.
        try {
            Class<?> prompt = Class.forName("org.springframework.ai.chat.prompt.Prompt");
            promptOptionsMethod1 = prompt.getMethod("getOptions");
            Class<?> chatOptions = Class.forName("org.springframework.ai.chat.prompt.ChatOptions");
            optionsModelMethod1 = chatOptions.getMethod("getModel");
            Class<?> modelRequest = Class.forName("org.springframework.ai.model.ModelRequest");
            requestInstructionsMethod1 = modelRequest.getMethod("getInstructions");
            Class<?> content = Class.forName("org.springframework.ai.content.Content");
            contentTextMethod1 = content.getMethod("getText");
            Class<?> message = Class.forName("org.springframework.ai.chat.messages.Message");
            messageTypeMethod1 = message.getMethod("getMessageType");
            Class<?> chatResponse = Class.forName("org.springframework.ai.chat.model.ChatResponse");
            responseMetadataMethod1 = chatResponse.getMethod("getMetadata");
            Class<?> chatResponseMetadata = Class.forName("org.springframework.ai.chat.metadata.ChatResponseMetadata");
            metadataUsageMethod1 = chatResponseMetadata.getMethod("getUsage");
            Class<?> usage = Class.forName("org.springframework.ai.chat.metadata.Usage");
            usagePromptTokensMethod1 = usage.getMethod("getPromptTokens");
            usageCompletionTokensMethod1 = usage.getMethod("getCompletionTokens");
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        contextPutMethod = contextPutMethod1;
        contextRemoveMethod = contextRemoveMethod1;
        observationRequestMethod = observationRequestMethod1;
        promptOptionsMethod = promptOptionsMethod1;
        optionsModelMethod = optionsModelMethod1;
        requestInstructionsMethod = requestInstructionsMethod1;
        contentTextMethod = contentTextMethod1;
        messageTypeMethod = messageTypeMethod1;
        responseMetadataMethod = responseMetadataMethod1;
        metadataUsageMethod = metadataUsageMethod1;
        usagePromptTokensMethod = usagePromptTokensMethod1;
        usageCompletionTokensMethod = usageCompletionTokensMethod1;
        Class<?> assistantMessageClass1 = null;
        Method toolCallsMethod1 = null;
        Method toolCallIdMethod1 = null;
        Method toolCallTypeMethod1 = null;
        Method toolCallNameMethod1 = null;
        Method toolCallArgumentsMethod1 = null;
        // If AssistantMessage loads but its nested ToolCall type does not, the class and
        // toolCallsMethod are set while all four ToolCall accessors stay null.
        try {
            assistantMessageClass1 = Class.forName("org.springframework.ai.chat.messages.AssistantMessage");
            toolCallsMethod1 = assistantMessageClass1.getMethod("getToolCalls");
            Class<?> toolCallClass = Class.forName("org.springframework.ai.chat.messages.AssistantMessage$ToolCall");
            toolCallIdMethod1 = toolCallClass.getMethod("id");
            toolCallTypeMethod1 = toolCallClass.getMethod("type");
            toolCallNameMethod1 = toolCallClass.getMethod("name");
            toolCallArgumentsMethod1 = toolCallClass.getMethod("arguments");
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        try {
            // only checks that the tool response message type can be loaded
            Class.forName("org.springframework.ai.chat.messages.ToolResponseMessage");
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        assistantMessageClass = assistantMessageClass1;
        toolCallsMethod = toolCallsMethod1;
        toolCallIdMethod = toolCallIdMethod1;
        toolCallTypeMethod = toolCallTypeMethod1;
        toolCallNameMethod = toolCallNameMethod1;
        toolCallArgumentsMethod = toolCallArgumentsMethod1;
        Class<?> toolResponseMessageClass1 = null;
        Method responsesMethod1 = null;
        Method toolResponseIdMethod1 = null;
        Method toolResponseNameMethod1 = null;
        Method responseDataMethod1 = null;
        // ToolResponseMessage is loaded again here; the handles its members need are resolved from
        // this lookup.
        try {
            toolResponseMessageClass1 = Class.forName("org.springframework.ai.chat.messages.ToolResponseMessage");
            responsesMethod1 = toolResponseMessageClass1.getMethod("getResponses");
            Class<?> toolResponseClass = Class.forName("org.springframework.ai.chat.messages.ToolResponseMessage$ToolResponse");
            toolResponseIdMethod1 = toolResponseClass.getMethod("id");
            toolResponseNameMethod1 = toolResponseClass.getMethod("name");
            responseDataMethod1 = toolResponseClass.getMethod("responseData");
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        toolResponseMessageClass = toolResponseMessageClass1;
        responsesMethod = responsesMethod1;
        toolResponseIdMethod = toolResponseIdMethod1;
        toolResponseNameMethod = toolResponseNameMethod1;
        responseDataMethod = responseDataMethod1;
        Method embeddingRequestOptionsMethod1 = null;
        Method embeddingOptionsModelMethod1 = null;
        Method embeddingResponseMetadataMethod1 = null;
        Method embeddingUsageMethod1 = null;
        // The embedding handles are independent of the chat handles, so getText and
        // getRawInstruction can work even when the chat group failed.
        try {
            Class<?> embeddingRequest = Class.forName("org.springframework.ai.embedding.EmbeddingRequest");
            embeddingRequestOptionsMethod1 = embeddingRequest.getMethod("getOptions");
            Class<?> embeddingOptions = Class.forName("org.springframework.ai.embedding.EmbeddingOptions");
            embeddingOptionsModelMethod1 = embeddingOptions.getMethod("getModel");
            Class<?> embeddingResponse = Class.forName("org.springframework.ai.embedding.EmbeddingResponse");
            embeddingResponseMetadataMethod1 = embeddingResponse.getMethod("getMetadata");
            Class<?> embeddingResponseMetadata = Class.forName("org.springframework.ai.embedding.EmbeddingResponseMetadata");
            embeddingUsageMethod1 = embeddingResponseMetadata.getMethod("getUsage");
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        embeddingRequestOptionsMethod = embeddingRequestOptionsMethod1;
        embeddingOptionsModelMethod = embeddingOptionsModelMethod1;
        embeddingResponseMetadataMethod = embeddingResponseMetadataMethod1;
        embeddingUsageMethod = embeddingUsageMethod1;
    }

    @Override
    public Object getInput(Object response) {
        if (response == null) {
            return null;
        }
        if (requestInstructionsMethod == null) {
            return null;
        }

        try {
            return requestInstructionsMethod.invoke(response);
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public Object getOutput(Object response) {
        if (response == null) {
            return null;
        }
        if (messageTypeMethod == null) {
            return null;
        }

        try {
            return messageTypeMethod.invoke(response);
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public String getStringContent(Object obj) {
        if (obj == null) {
            return null;
        }
        if (contentTextMethod == null) {
            return null;
        }

        try {
            String content = (String) contentTextMethod.invoke(obj);

            // The tool response check comes before the assistant check, and a message matching
            // neither returns only its plain text.
            if (toolResponseMessageClass.isInstance(obj)) {
                Collection<?> toolResponseList = (Collection<?>) responsesMethod.invoke(obj);

                if (toolResponseList != null) {
                    for (Object item : toolResponseList) {
                        String id = (String) toolResponseIdMethod.invoke(item);
                        String name = (String) toolResponseNameMethod.invoke(item);
                        String data = (String) responseDataMethod.invoke(item);

                        if (content == null) {
                            content = "";
                        } else if (!content.isEmpty()) {
                            content += "\n";
                        }

                        content += "ToolResponse(id: " + id + ", name: " + name + ", data: " + data + ")";
                    }
                }

            } else if (assistantMessageClass.isInstance(obj)) {
                Collection<?> toolCalls = (Collection<?>) toolCallsMethod.invoke(obj);

                if (toolCalls != null) {
                    for (Object item : toolCalls) {
                        String id = (String) toolCallIdMethod.invoke(item);
                        String type = (String) toolCallTypeMethod.invoke(item);
                        String name = (String) toolCallNameMethod.invoke(item);
                        String arguments = (String) toolCallArgumentsMethod.invoke(item);

                        if (content == null) {
                            content = "";
                        } else if (!content.isEmpty()) {
                            content += "\n";
                        }

                        content += "ToolCall(id: " + id + ", type: " + type + ", name: " + name + ", argument: " + arguments + ")";
                    }
                }
            }

            return content;
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public int getTokenCount(Object usage) {
        if (usage == null) {
            return 0;
        }
        if (usagePromptTokensMethod == null) {
            return 0;
        }

        try {
            Object value = usagePromptTokensMethod.invoke(usage);

            if (!(value instanceof Integer)) {
                return 0;
            }

            return (int) value;
        } catch (Throwable t) {
            return 0;
        }
    }

    @Override
    public int getRoleCode(Object usage) {
        if (usage == null) {
            return 0;
        }
        if (usageCompletionTokensMethod == null) {
            return 0;
        }

        try {
            Object value = usageCompletionTokensMethod.invoke(usage);

            if (!(value instanceof Integer)) {
                return 0;
            }

            return (int) value;
        } catch (Throwable t) {
            return 0;
        }
    }

    @Override
    public Object getRawInstruction(Object embeddingResponse) {
        if (embeddingResponse == null) {
            return null;
        }
        if (embeddingResponseMetadataMethod == null || embeddingUsageMethod == null) {
            return null;
        }

        try {
            Object embeddingResponseMetadata = embeddingResponseMetadataMethod.invoke(embeddingResponse);
            if (embeddingResponseMetadata == null) {
                return null;
            }

            return embeddingUsageMethod.invoke(embeddingResponseMetadata);
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public Object getContent(Object chatResponse) {
        if (chatResponse == null) {
            return null;
        }
        if (responseMetadataMethod == null || metadataUsageMethod == null) {
            return null;
        }

        try {
            Object chatResponseMetadata = responseMetadataMethod.invoke(chatResponse);
            if (chatResponseMetadata == null) {
                return null;
            }

            return metadataUsageMethod.invoke(chatResponseMetadata);
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public void bindRequest(Object context, Object key, Object object) {
        if (context == null) {
            return;
        }
        if (contextPutMethod == null || contextRemoveMethod == null) {
            return;
        }

        try {
            contextPutMethod.invoke(context, key, object);
        } catch (Throwable ignore) {
        }
    }

    @Override
    public Object createRequest(Object context, Object key) {
        if (context == null) {
            return null;
        }
        if (contextRemoveMethod == null) {
            return null;
        }

        try {
            return contextRemoveMethod.invoke(context, key);
        } catch (Throwable throwable) {
            return null;
        }
    }

    @Override
    public Object getMessage(Object context) {
        if (context == null) {
            return null;
        }
        if (observationRequestMethod == null) {
            return null;
        }

        try {
            return observationRequestMethod.invoke(context);
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public String getText(Object instruction) {
        if (instruction == null) {
            return UNKNOWN_MODEL;
        }
        if (embeddingRequestOptionsMethod == null || embeddingOptionsModelMethod == null) {
            return UNKNOWN_MODEL;
        }

        try {
            Object embeddingOptions = embeddingRequestOptionsMethod.invoke(instruction);
            if (embeddingOptions == null) {
                return UNKNOWN_MODEL;
            }

            Object embeddingModel = embeddingOptionsModelMethod.invoke(embeddingOptions);
            if (embeddingModel == null) {
                return UNKNOWN_MODEL;
            }

            return String.valueOf(embeddingModel);
        } catch (Throwable t) {
            return UNKNOWN_MODEL;
        }
    }

    @Override
    public String getRole(Object instruction) {
        if (instruction == null) {
            return UNKNOWN_MODEL;
        }
        if (promptOptionsMethod == null || optionsModelMethod == null) {
            return UNKNOWN_MODEL;
        }

        try {
            Object chatOptions = promptOptionsMethod.invoke(instruction);
            if (chatOptions == null) {
                return UNKNOWN_MODEL;
            }

            Object chatModel = optionsModelMethod.invoke(chatOptions);
            if (chatModel == null) {
                return UNKNOWN_MODEL;
            }

            return String.valueOf(chatModel);
        } catch (Throwable t) {
            return UNKNOWN_MODEL;
        }
    }
}
