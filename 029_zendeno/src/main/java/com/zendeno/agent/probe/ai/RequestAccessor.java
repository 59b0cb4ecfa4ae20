/*
 * Lets the probe read LangChain4j requests and responses through plain Object parameters, without
 * referring to the library's types. AiProbe calls it for model names, messages, roles and token
 * counts, and to wrap streaming chat calls.
 */
package com.zendeno.agent.probe.ai;

import java.util.List;

/**
 * Reads request and response data from LangChain4j model objects.
 */
public interface RequestAccessor {

   /**
    * Internal class name that AiProbe uses as the interception target for onCompleteResponse in
    * streaming chat.
    */
   String LC4J_HANDLER_CLASS = "com/jprofiler/agent/callee/Lc4jHandler";

   String getMessageText(Object responseMetadata, Object languageModel);

   String getMessageLabel(Object payloadObject, Object model);

   Object getMessageList(Object responseMetadata);

   int getInputTokens(Object message);

   int getOutputTokens(Object message);

   List<?> getMessages(Object model);

   Object getMessageRole(Object message);

   String getMessageContent(Object message);

   String getModelName(Object request);

   String getRequestName(Object model);

   Object getOutput(Object responseMetadata);

   /**
    * Called by wrapChatCall, which returns this result in place of the original argument.
    */
   Object invokeChat(Object target, Object context, Object input);
}
