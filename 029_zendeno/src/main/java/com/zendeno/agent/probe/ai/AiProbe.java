/*
 * Records chat and embedding calls made through Spring AI and LangChain4j as payloads, optional
 * events and periodic telemetry. getInterceptionMethods names the library methods to hook. For
 * LangChain4j, a begin method opens a per-thread ThreadState slot and creates an AiPayload, and a
 * finish or cleanup method later exits that slot; the Spring AI hooks instead attach the payload
 * to the request object and read it back from the response. Each recorded call ends in
 * recordUsage, which stores token counts, records the payload and adds to LongAdder counters that
 * fillTelemetryData drains. When the configuration supplies a naming script, the call's messages
 * are wrapped in a reusable ModelRequest and the script's result replaces the payload name, while
 * a null result drops the call.
 */
package com.zendeno.agent.probe.ai;

import com.zendeno.agent.DefaultScriptContext;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.ThreadSupportProvider;
import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.TelemetryFiller;
import com.zendeno.agent.probe.event.ModelMessage;
import com.zendeno.agent.probe.event.PayloadProbeEvent;
import com.zendeno.agent.probe.async.AsyncPayloadHolder;
import com.zendeno.agent.probe.payload.DualPayloadInfo;
import com.zendeno.agent.probe.structures.MetricUnit;
import com.zendeno.agent.probe.structures.ProbeDataType;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.probe.structures.TelemetryType;
import com.zendeno.agent.probe.define.ToggleState;
import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.LoaderContextType;
import com.zendeno.api.agent.ModelRequest;
import com.zendeno.api.agent.ScriptContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.LongAdder;

/**
 * Core probe for AI language model interactions (chat and embedding requests).
 */
public class AiProbe extends AbstractProbe implements TelemetryFiller {

   /**
    * Values of AiPayload.kind. EMBEDDING_KIND selects the embedding counters in recordUsage and
    * plain TEXT instruction types in ReflectiveRequest; any other value is treated as chat there.
    */
   static final int CHAT_KIND = 0;
   static final int EMBEDDING_KIND = 1;

   public static final String CHAT_TYPE_NAME = "Chat";
   public static final String EMBEDDING_TYPE_NAME = "Embedding";
   public static final String INPUT_TOKENS_METRIC = "Input Tokens";
   public static final String OUTPUT_TOKENS_METRIC = "Output Tokens";
   public static final String INSTRUCTIONS_DATA = "Instructions";

   public static final String CHAT_REQUESTS_TELEMETRY = "Chat Requests";
   public static final String AVERAGE_CHAT_DURATION = "Average Chat Duration";
   public static final String CHAT_TOKENS_GROUP = "Chat Tokens";
   public static final String EMBEDDING_REQUESTS_TELEMETRY = "Embedding Requests";
   public static final String AVERAGE_EMBEDDING_DURATION = "Average Embedding Duration";
   public static final String EMBEDDING_TOKENS_GROUP = "Embedding Tokens";
   public static final String TOKENS_TELEMETRY = "Tokens";

   /**
    * Shared target of the three LangChain4j embed and embedAll definitions below.
    */
   private static final String EMBEDDING_MODEL_TARGET =
       "dev/langchain4j/model/embedding/EmbeddingModel|-dev.langchain4j.model.embedding.ListeningEmbeddingModel";

   /**
    * Prefixes of the descriptor text given to each new AiPayload, followed by the model name or
    * label.
    */
   public static final String CHAT_PREFIX = "CHAT: ";
   public static final String EMBEDDING_PREFIX = "EMBEDDING: ";

   /**
    * Each thread gets its own ThreadState bound to this probe, holding the payload, messages and
    * prompt of the call in progress, so calls on different threads never share these fields.
    */
   private final ThreadLocal<ThreadState> contextHolder =
           ThreadSupportProvider.getSupport().createThreadLocal(() -> new ThreadState(this));
   /**
    * Running totals since the last fillTelemetryData call, which reads and zeroes each one;
    * LongAdder lets many threads add without a shared lock.
    */
   private final LongAdder chatCount = new LongAdder();
   private final LongAdder chatDurationSum = new LongAdder();
   private final LongAdder chatInputTokens = new LongAdder();
   private final LongAdder chatOutputTokens = new LongAdder();
   private final LongAdder embeddingCount = new LongAdder();
   private final LongAdder embeddingDurationSum = new LongAdder();
   private final LongAdder embeddingTokens = new LongAdder();
   /**
    * Field name under which onChatRequest and onEmbeddingRequest attach the payload to the
    * request, and under which onModelResponse reads it back; both sides must use this same value.
    */
   private static final String PAYLOAD_FIELD = "__zendeno_payload";

   /**
    * Taken from AiProbeConfig in setConfiguration; it is null unless the name type is SCRIPT, and
    * when set it may rename or drop each call.
    */
   private RequestResolverScript scriptResolver;

   public AiProbe() {
      super(true);
   }

   @Override
   public InterceptionDefinition[] getInterceptionMethods() {
      // Each definition targets one library method by internal class name, method name and
      // descriptor, names the handler it is routed to and, through withArguments, the argument
      // positions passed on. The streaming chat entry also marks argument 1, its response handler,
      // as the callback.
      return new InterceptionDefinition[]{
              new InterceptionDefinition("org/springframework/ai/chat/observation/ChatModelObservationContext",
                      "<init>", "(Lorg/springframework/ai/chat/prompt/Prompt;Ljava/lang/String;)V",
                      137439024128L).withLoaderContext(LoaderContextType.SPRING_AI).withHandler("chatInit"),
              new InterceptionDefinition("org/springframework/ai/embedding/observation/EmbeddingModelObservationContext",
                      "<init>", "(Lorg/springframework/ai/embedding/EmbeddingRequest;Ljava/lang/String;)V",
                      137439024128L).withLoaderContext(LoaderContextType.SPRING_AI).withHandler("embeddingInit"),
              new InterceptionDefinition("org/springframework/ai/model/observation/ModelObservationContext",
                      "setResponse", "(Ljava/lang/Object;)V", 34359744512L).withLoaderContext(
                      LoaderContextType.SPRING_AI).withHandler("setResponse").withArguments(new int[]{0}),
              new InterceptionDefinition("dev/langchain4j/model/chat/ChatModel", "chat",
                      "(Ldev/langchain4j/model/chat/request/ChatRequest;)Ldev/langchain4j/model/chat/response/ChatResponse;",
                      171798691984L).withLoaderContext(LoaderContextType.LANG_CHAIN_4J).withHandler("lc4jChat")
                      .withArguments(new int[]{0}),
              new InterceptionDefinition("dev/langchain4j/model/chat/StreamingChatModel", "chat",
                      "(Ldev/langchain4j/model/chat/request/ChatRequest;Ldev/langchain4j/model/chat/response/StreamingChatResponseHandler;)V",
                      34359744656L).withLoaderContext(LoaderContextType.LANG_CHAIN_4J).withHandler("lc4jStreamingChat").withArguments(new int[]{0, 1})
                      .callbackIndex(1),
              new InterceptionDefinition(RequestAccessor.LC4J_HANDLER_CLASS, "onCompleteResponse",
                      "(Ldev/langchain4j/model/chat/response/ChatResponse;)V",
                      34359744512L).withLoaderContext(LoaderContextType.LANG_CHAIN_4J).withHandler("lc4jStreamingChatResponse")
                      .withArguments(new int[]{0}),
              new InterceptionDefinition(EMBEDDING_MODEL_TARGET,
                      "embed", "(Ljava/lang/String;)Ldev/langchain4j/model/output/Response;",
                      171799216144L).withLoaderContext(LoaderContextType.LANG_CHAIN_4J).withHandler("lc4jEmbedStr").withArguments(new int[]{0}),
              new InterceptionDefinition(EMBEDDING_MODEL_TARGET,
                      "embed", "(Ldev/langchain4j/data/segment/TextSegment;)Ldev/langchain4j/model/output/Response;",
                      171799216144L).withLoaderContext(LoaderContextType.LANG_CHAIN_4J).withHandler("lc4jEmbedSeg").withArguments(new int[]{0}),
              new InterceptionDefinition(EMBEDDING_MODEL_TARGET,
                      "embedAll", "(Ljava/util/List;)Ldev/langchain4j/model/output/Response;",
                      171799216144L).withLoaderContext(LoaderContextType.LANG_CHAIN_4J).withHandler("lc4jEmbedAll").withArguments(new int[]{0})
      };
   }

   /* ============================================================
    * LangChain4j instrumentation
    * ============================================================ */

   public void recordTextInput(RequestAccessor accessor, Object model, String rawText) {
      // Starts an embedding call for a single string. context is null when recording is off, when
      // enter() refuses, or when neither events nor a script would read the messages, and in those
      // cases no text is kept.
      ThreadState context = beginEmbeddingCall(accessor, model);

      if (context != null && rawText != null) {
         context.messages = Collections.singletonList(
                 new ModelMessage(ModelMessage.MessageRole.TEXT, truncate(rawText)));
      }
   }

   /**
    * Finishes a LangChain4j call opened by beginEmbeddingCall, so embeddings reach it through
    * onEmbeddingResponse. When exit yields no payload, nothing is recorded.
    */
   public void handleChatResponse(Object response, RequestAccessor accessor) {
      ThreadState context = currentContext();
      AiPayload payload = context.exit(this);
      if (payload == null) {
         return;
      }

      // Messages are cleared before the recording check, so a later call on this thread cannot
      // pick up stale ones.
      List<ModelMessage> messages = context.messages;
      context.messages = null;

      if (!recording) {
         return;
      }

      // The script sees the recorded messages. A null result returns before recordUsage, so the
      // call is neither counted nor recorded. An exception keeps the model-based name, and the
      // stack trace is printed only in script debug mode.
      if (scriptResolver != null && messages != null) {
         try {
            ScriptContext scriptContext = DefaultScriptContext.getInstance();
            ModelRequest request = currentContext().buildLc4jRequest(accessor, messages, payload);
            String result = scriptResolver.getName(scriptContext, request);
            if (result == null) {
               return;
            }
            payload.name = result;
            payload.setDescription(contextImpl, result);
         } catch (Throwable e) {
            if (isDebugUserScripts()) {
               e.printStackTrace();
            }
         }
      }

      // Token counts are read from the object that accessor.getOutput extracts from the response.
      Object series = accessor.getOutput(response);
      int inputTokens = accessor.getInputTokens(series);
      int outputTokens = accessor.getOutputTokens(series);
      recordUsage(payload, inputTokens, outputTokens);

      // When no input was captured, the event is still emitted, with an empty message list.
      if (eventRecording) {
         List<?> source = messages != null ? messages : Collections.emptyList();
         emitEvent(payload, inputTokens, outputTokens, (Collection<ModelMessage>) source);
      }
   }

   public void resetInput() {  // leaves the current call and drops its recorded instructions
      ThreadState context = currentContext();
      AiPayload payload = context.exit(this);
      if (payload != null) {
         context.messages = null;
      }
   }

   /**
    * Like recordTextInput, but the text comes from accessor.getRequestName on the input object. A
    * null text becomes an empty string through truncate.
    */
   public void recordInputObject(RequestAccessor accessor, Object model, Object instruction) {
      ThreadState context = beginEmbeddingCall(accessor, model);

      if (context != null && instruction != null) {
         String text = accessor.getRequestName(instruction);
         context.messages = Collections.singletonList(
                 new ModelMessage(ModelMessage.MessageRole.TEXT, truncate(text)));
      }
   }

   /**
    * Separate entry points per hook that share one path: chat and embedding responses both end in
    * handleChatResponse, and cleanups in resetInput.
    */
   public void onChatResponse(Object response, RequestAccessor accessor) {
      handleChatResponse(response, accessor);
   }

   public void onChatCleanup() {  // leaves the current call and drops its recorded instructions
      resetInput();
   }
   
   /**
    * Builds one TEXT message per list element, in list order; for example, an input list of 3
    * segments gives 3 messages.
    */
   public void recordInputList(RequestAccessor accessor, Object model, List<?> instruction) {
      ThreadState context = beginEmbeddingCall(accessor, model);

      if (context != null && instruction != null) {
         List<ModelMessage> instructions = new ArrayList<>(instruction.size());
         for (int i = 0; i < instruction.size(); i++) {
            String text = accessor.getRequestName(instruction.get(i));
            instructions.add(new ModelMessage(ModelMessage.MessageRole.TEXT, truncate(text)));
         }
         context.messages = instructions;
      }
   }

   public void onEmbeddingResponse(Object response, RequestAccessor accessor) {
      handleChatResponse(response, accessor);
   }

   public void onEmbeddingCleanup() {  // leaves the current call and drops its recorded instructions
      resetInput();
   }

   /**
    * Enters the slot and sets the payload even when it then returns null, so handleChatResponse
    * still records timing and tokens. The context is returned only when events or a script will
    * read the messages.
    */
   private ThreadState beginEmbeddingCall(RequestAccessor accessor, Object model) {
      if (!recording) {
         return null;
      }
      ThreadState context = currentContext();
      if (!context.enter()) {
         return null;
      }

      String modelName = accessor.getModelName(model);
      AiPayload payload = new AiPayload(EMBEDDING_PREFIX + modelName, EMBEDDING_KIND, modelName);
      context.threadManager.fillAsync(payload, 16384);
      context.setPayload(payload);
      // Drops messages left from an earlier call before the caller sets new ones.
      context.messages = null;

      if (eventRecording || scriptResolver != null) {
         return context;
      }
      return null;
   }

   /**
    * Streaming chat does not enter the thread slot. The payload is passed to accessor.invokeChat
    * together with the instruction and response, and that call's result is returned in place of
    * the instruction. When any check fails, the instruction is returned unchanged.
    */
   public Object wrapChatCall(RequestAccessor accessor, Object model, Object response, Object instruction) {
      if (!recording || model == null || response == null || instruction == null) {
         return instruction;
      }
      ThreadState context = currentContext();
      String modelName = accessor.getMessageText(response, model);
      AiPayload payload = new AiPayload(CHAT_PREFIX + modelName, CHAT_KIND, modelName);
      context.threadManager.fillAsync(payload, 16384);
      return accessor.invokeChat(instruction, payload, response);
   }

   /**
    * Completes a streaming call. result must be an AsyncPayloadHolder carrying an AiPayload and a
    * non-null request. The third argument is passed on as the response from which token counts and
    * messages are read.
    */
   public void onChatReturn(RequestAccessor accessor, Object result, Object payload) {
      if (!recording || !(result instanceof AsyncPayloadHolder) || payload == null) {
         return;
      }
      AsyncPayloadHolder holder = (AsyncPayloadHolder) result;
      Object record = holder.__ejt_getPayload();
      Object request = holder.__ejt_getData();
      if (!(record instanceof AiPayload) || request == null) {
         return;
      }
      recordChatMessages(accessor, request, payload, (AiPayload) record);
   }

   /**
    * Blocking chat keeps the prompt in context.input until finishChatCall or clearChatInput exits
    * the slot. If enter() refuses, no payload is created.
    */
   public void beginChatCall(RequestAccessor accessor, Object model, Object prompt) {
      if (!recording || model == null || prompt == null) {
         return;
      }
      ThreadState context = currentContext();
      if (!context.enter()) {
         return;
      }

      String label = accessor.getMessageLabel(prompt, model);
      AiPayload payload = new AiPayload(CHAT_PREFIX + label, CHAT_KIND, label);
      context.threadManager.fillAsync(payload, 16384);
      context.setPayload(payload);
      context.input = prompt;
   }

   public void clearChatInput() {
      ThreadState context = currentContext();
      AiPayload payload = context.exit(this);
      if (payload != null) {
         context.input = null;
      }
   }

   /**
    * exit runs first, so the slot is left even when the request, response or recording check
    * returns early afterwards.
    */
   public void finishChatCall(Object response, RequestAccessor accessor) {
      ThreadState context = currentContext();
      AiPayload payload = context.exit(this);
      if (payload == null) {
         return;
      }

      Object request = context.input;
      context.input = null;
      if (request == null || response == null || !recording) {
         return;
      }
      recordChatMessages(accessor, request, response, payload);
   }
   
   /**
    * Shared by blocking and streaming chat. Messages fetched for the script are reused for the
    * event instead of being fetched again; they are fetched a second time only when the script
    * path produced none.
    */
   private void recordChatMessages(RequestAccessor accessor, Object request, Object response, AiPayload payload) {
      List<?> requestMessages = null;
      if (scriptResolver != null) {
         try {
            requestMessages = accessor.getMessages(request);
            if (requestMessages != null) {
               ScriptContext scriptContext = DefaultScriptContext.getInstance();
               ModelRequest modelRequest = currentContext().buildLc4jRequest(accessor, requestMessages, payload);
               String result = scriptResolver.getName(scriptContext, modelRequest);
               // A null script result skips both usage recording and the event.
               if (result == null) {
                  return;
               }
               payload.name = result;
               payload.setDescription(contextImpl, result);
            }
         } catch (Throwable t) {
            if (isDebugUserScripts()) {
               t.printStackTrace();
            }
         }
      }

      // Tokens come from the object that accessor.getMessageList returns for the response.
      Object responseMessage = accessor.getMessageList(response);
      int inputTokens = accessor.getInputTokens(responseMessage);
      int outputTokens = accessor.getOutputTokens(responseMessage);
      recordUsage(payload, inputTokens, outputTokens);

      if (!eventRecording) {
         return;
      }

      Collection<?> promptMessages = requestMessages;
      if (promptMessages == null) {
         promptMessages = accessor.getMessages(request);
      }
      if (promptMessages == null) {
         return;
      }

      // Each prompt message becomes a ModelMessage. Its text is cut to 65000 characters, and its
      // role is mapped by toRole.
      List<ModelMessage> messages = new ArrayList<>(promptMessages.size());
      for (Object entry : promptMessages) {
         String payloadText = truncate(accessor.getMessageContent(entry));
         ModelMessage.MessageRole role = toRole(accessor.getMessageRole(entry));
         messages.add(new ModelMessage(role, payloadText));
      }

      emitEvent(payload, inputTokens, outputTokens, messages);
   }
   
   /**
    * The attribute and the two additional ints fill slots 0, 1 and 2. This matches the order in
    * which Instructions, Input Tokens and Output Tokens are declared through addAdditionalData in
    * getMetaData. The event is described by payload.name, so a name chosen by the script appears
    * here.
    */
   private void emitEvent(AiPayload payload, int inputTokens, int outputTokens, Collection<ModelMessage> messages) {
      PayloadProbeEvent event = contextImpl.recordInfoEvent(null, payload, payload.kind, null);
      event.setDescriptorByName(contextImpl, payload.name);
      event.setAttribute(0, messages);
      event.setAdditionalInt(1, inputTokens);
      event.setAdditionalInt(2, outputTokens);
      contextImpl.attach(null, event);
   }

   /* ============================================================
    * Spring AI instrumentation (used via ModelAdapter)
    * ============================================================ */

   public void onChatRequest(ModelAdapter adapter, Object prompt) {
      // Spring AI chat builds the payload when the request is created and attaches it to the
      // prompt under PAYLOAD_FIELD; the payload travels with that object instead of with the
      // thread slot.
      if (!recording || prompt == null) {
         return;
      }

      // When the adapter finds no message, nothing is attached, and onModelResponse later finds no
      // AiPayload and returns.
      Object request = adapter.getMessage(prompt);
      if (request == null) {
         return;
      }

      ThreadState context = currentContext();
      String name = adapter.getRole(request);
      AiPayload payload = new AiPayload(CHAT_PREFIX + name, CHAT_KIND, name);
      context.threadManager.fillAsync(payload, 16384);
      adapter.bindRequest(prompt, PAYLOAD_FIELD, payload);
   }

   /**
    * Same as onChatRequest, but for embedding requests, with the name taken from adapter.getText.
    */
   public void onEmbeddingRequest(ModelAdapter adapter, Object embeddingRequest) {
      if (!recording || embeddingRequest == null) {
         return;
      }

      Object request = adapter.getMessage(embeddingRequest);
      if (request == null) {
         return;
      }

      ThreadState context = currentContext();
      String name = adapter.getText(request);
      AiPayload payload = new AiPayload(EMBEDDING_PREFIX + name, EMBEDDING_KIND, name);
      context.threadManager.fillAsync(payload, 16384);
      adapter.bindRequest(embeddingRequest, PAYLOAD_FIELD, payload);
   }

   /**
    * Finishes either Spring AI kind. The payload is read back from the response with the same
    * field name; any value that is not an AiPayload means the request was never tagged.
    */
   public void onModelResponse(ModelAdapter adapter, Object response, Object target) {
      if (!recording || response == null) {
         return;
      }

      Object payloadSource = adapter.createRequest(response, PAYLOAD_FIELD);
      if (!(payloadSource instanceof AiPayload)) {
         return;
      }

      AiPayload payload = (AiPayload) payloadSource;
      // Token usage is read from target through a different adapter call for chat and for
      // embeddings.
      Object usage = payload.kind == CHAT_KIND
              ? adapter.getContent(target)
              : adapter.getRawInstruction(target);
      int inputTokens = adapter.getTokenCount(usage);
      int outputTokens = adapter.getRoleCode(usage);

      List<?> instruction = null;
      // Same script handling as the LangChain4j paths: a null result drops the call before
      // recordUsage, and an exception keeps the current name.
      if (scriptResolver != null) {
         try {
            instruction = extractMessages(adapter, response);
            if (instruction != null) {
               ScriptContext context = DefaultScriptContext.getInstance();
               ModelRequest request = currentContext().buildSpringRequest(adapter, instruction, payload);
               String result = scriptResolver.getName(context, request);
               if (result == null) {
                  return;
               }
               payload.name = result;
               payload.setDescription(contextImpl, result);
            }
         } catch (Throwable t) {
            if (isDebugUserScripts()) {
               t.printStackTrace();
            }
         }
      }

      recordUsage(payload, inputTokens, outputTokens);
      if (!eventRecording) {
         return;
      }

      Collection<?> raw = instruction;
      if (raw == null) {
         raw = extractMessages(adapter, response);
      }
      if (raw == null) {
         return;
      }

      List<ModelMessage> messages = new ArrayList<>(raw.size());
      for (Object entry : raw) {
         String payloadText;
         ModelMessage.MessageRole role;
         // String entries become TEXT messages. A null entry in an embedding request becomes an
         // empty TEXT message. Any other entry, including a null entry in a chat request, is read
         // through the adapter, with its role mapped by toRoleLangChain.
         if (entry instanceof String) {
            payloadText = (String) entry;
            role = ModelMessage.MessageRole.TEXT;
         } else if (entry == null && payload.kind == EMBEDDING_KIND) {
            payloadText = null;
            role = ModelMessage.MessageRole.TEXT;
         } else {
            payloadText = adapter.getStringContent(entry);
            role = toRoleLangChain(adapter.getOutput(entry));
         }

         payloadText = truncate(payloadText);
         messages.add(new ModelMessage(role, payloadText));
      }

      emitEvent(payload, inputTokens, outputTokens, messages);
   }

   /**
    * Returns null unless the adapter finds a message whose input is a List; callers then skip the
    * script and the event.
    */
   private static List<?> extractMessages(ModelAdapter adapter, Object response) {
      Object message = adapter.getMessage(response);
      if (message == null) {
         return null;
      }
      Object input = adapter.getInput(message);
      if (input instanceof List<?>) {
         return (List<?>) input;
      }
      return null;
   }

   /* ============================================================
    * Shared helpers
    * ============================================================ */

   private void recordUsage(AiPayload payload, int inputTokens, int outputTokens) {
      // Token counts are set on the payload first. calculateAsyncTime then runs before
      // recordPayload and before the duration is read, so both see the computed time.
      payload.setAdditional(10, inputTokens, 1);
      payload.setAdditional(11, outputTokens, 1);

      ZendeNoThreadManager.calculateAsyncTime(payload);
      contextImpl.recordPayload(null, payload);

      long duration = payload.getTime(4);
      // Embedding input and output tokens go into one counter, so 12 input and 0 output add 12.
      // Chat keeps input and output tokens in separate counters.
      if (payload.kind == EMBEDDING_KIND) {
         embeddingTokens.add(inputTokens + outputTokens);
         embeddingDurationSum.add(duration);
         embeddingCount.increment();
      } else {
         chatInputTokens.add(inputTokens);
         chatOutputTokens.add(outputTokens);
         chatDurationSum.add(duration);
         chatCount.increment();
      }
   }

   /**
    * Null becomes an empty string, and longer text is cut to its first 65000 characters; for
    * example, a text of 70000 characters keeps 65000.
    */
   private static String truncate(String text) {
      if (text == null) {
         return "";
      }
      if (text.length() > 65000) {
         return text.substring(0, 65000);
      }
      return text;
   }

   /**
    * Used for LangChain4j messages. It matches on the enum constant name, so no library class is
    * referenced. Non-enum values, including null, and unknown names give OTHER.
    */
   static ModelMessage.MessageRole toRole(Object researchValue) {
      if (!(researchValue instanceof Enum)) {
         return ModelMessage.MessageRole.OTHER;
      }
      switch (((Enum<?>) researchValue).name()) {
         case "USER":
            return ModelMessage.MessageRole.USER;
         case "AI":
            return ModelMessage.MessageRole.ASSISTANT;
         case "SYSTEM":
            return ModelMessage.MessageRole.SYSTEM;
         case "TOOL_EXECUTION_RESULT":
            return ModelMessage.MessageRole.TOOL;
         default:
            return ModelMessage.MessageRole.OTHER;
      }
   }

   /**
    * Used for Spring AI message entries in onModelResponse. It uses the same name matching, but
    * with ASSISTANT and TOOL in place of AI and TOOL_EXECUTION_RESULT.
    */
   static ModelMessage.MessageRole toRoleLangChain(Object researchValue) {
      if (!(researchValue instanceof Enum)) {
         return ModelMessage.MessageRole.OTHER;
      }
      switch (((Enum<?>) researchValue).name()) {
         case "USER":
            return ModelMessage.MessageRole.USER;
         case "ASSISTANT":
            return ModelMessage.MessageRole.ASSISTANT;
         case "SYSTEM":
            return ModelMessage.MessageRole.SYSTEM;
         case "TOOL":
            return ModelMessage.MessageRole.TOOL;
         default:
            return ModelMessage.MessageRole.OTHER;
      }
   }

   @Override
   public void setConfiguration(ProbeConfiguration config, ToggleState settings, boolean passive) {
      super.setConfiguration(config, settings, passive);
      // With any other configuration type, the previous scriptResolver is kept.
      if (config instanceof AiProbeConfig) {
         scriptResolver = ((AiProbeConfig) config).getScript();
      }
   }

   @Override
   public void setRecording(boolean payload, boolean events, boolean script) {
      super.setRecording(payload, events, script);
      // Turning payload recording off clears the pending chat request count.
      if (!payload) {
         chatCount.reset();
      }
   }

   /**
    * Fills the seven slots in the same order as the seven custom telemetries added in getMetaData.
    * Every counter is read and zeroed, whether or not requests occurred.
    */
   @Override
   public void fillTelemetryData(com.zendeno.agent.probe.recording.ProbeContext context, long[] values) {
      long requests = chatCount.sumThenReset();
      long duration = chatDurationSum.sumThenReset();
      long inputTokens = chatInputTokens.sumThenReset();
      long outputTokens = chatOutputTokens.sumThenReset();
      long embeddingRequests = embeddingCount.sumThenReset();
      long embeddingDuration = embeddingDurationSum.sumThenReset();
      long embeddingTokenSum = embeddingTokens.sumThenReset();

      values[0] = requests;
      // Averages divide the summed durations by the request count; for example, 3 chats totalling
      // 450 give 150. With no requests, Long.MIN_VALUE is written instead, so no division by zero
      // occurs.
      if (requests > 0) {
         values[1] = duration / requests;
         values[2] = inputTokens;
         values[3] = outputTokens;
      } else {
         values[1] = Long.MIN_VALUE;
         values[2] = Long.MIN_VALUE;
         values[3] = Long.MIN_VALUE;
      }
      values[4] = embeddingRequests;
      if (embeddingRequests > 0) {
         values[5] = embeddingDuration / embeddingRequests;
         values[6] = embeddingTokenSum;
      } else {
         values[5] = Long.MIN_VALUE;
         values[6] = Long.MIN_VALUE;
      }
   }

   @Override
   public ProbeMetaData getMetaData() {
      // Declares the two payload type names, the two token metrics and the event data, then the
      // telemetry groups. Their order must stay aligned with fillTelemetryData and emitEvent.
      ProbeMetaData meta = ProbeMetaData.create("AI").payload(true).events(true).telemetry(true);
      meta.customTypeNames(AiProbe.CHAT_TYPE_NAME,
                           AiProbe.EMBEDDING_TYPE_NAME);
      meta.deferredOperations(true);
      meta.async(true);
      meta.addAdditionalPayloadMetric(AiProbe.INPUT_TOKENS_METRIC, MetricUnit.TOKENS, "");
      meta.addAdditionalPayloadMetric(AiProbe.OUTPUT_TOKENS_METRIC, MetricUnit.TOKENS, "");
      meta.addAdditionalData(AiProbe.INSTRUCTIONS_DATA, ProbeDataType.MODEL_INSTRUCTIONS);
      meta.addAdditionalData(AiProbe.INPUT_TOKENS_METRIC, ProbeDataType.INT_COUNT);
      meta.addAdditionalData(AiProbe.OUTPUT_TOKENS_METRIC, ProbeDataType.INT_COUNT);
      meta.startTelemetryGroup(AiProbe.CHAT_REQUESTS_TELEMETRY, false, false);
      meta.addCustomTelemetry(AiProbe.CHAT_REQUESTS_TELEMETRY, TelemetryType.PLAIN, 0, "cr", true);
      meta.startTelemetryGroup(AiProbe.AVERAGE_CHAT_DURATION);
      meta.addCustomTelemetry(AiProbe.AVERAGE_CHAT_DURATION, TelemetryType.MICROSECONDS, 0, "cd", true);
      meta.startTelemetryGroup(AiProbe.CHAT_TOKENS_GROUP,
                               true,
                               false);
      meta.addCustomTelemetry(AiProbe.INPUT_TOKENS_METRIC, TelemetryType.PLAIN, 0, "ci", true);
      meta.addCustomTelemetry(AiProbe.OUTPUT_TOKENS_METRIC, TelemetryType.PLAIN, 0, "co", true);
      meta.startTelemetryGroup(AiProbe.EMBEDDING_REQUESTS_TELEMETRY, false, false);
      meta.addCustomTelemetry(AiProbe.EMBEDDING_REQUESTS_TELEMETRY, TelemetryType.PLAIN, 0, "er", true);
      meta.startTelemetryGroup(AiProbe.AVERAGE_EMBEDDING_DURATION);
      meta.addCustomTelemetry(AiProbe.AVERAGE_EMBEDDING_DURATION,
                              TelemetryType.MICROSECONDS,
                              0,
                              "ed",
                              true);
      meta.startTelemetryGroup(AiProbe.EMBEDDING_TOKENS_GROUP,
                               true,
                               false);
      meta.addCustomTelemetry(AiProbe.TOKENS_TELEMETRY, TelemetryType.PLAIN, 0, "et", true);
      return meta;
   }

   private ThreadState currentContext() {
      return contextHolder.get();
   }

   /**
    * Per-thread state on top of the payload slot. messages belongs to embedding calls and input to
    * blocking chat. The two request objects are created lazily and reused for every script call on
    * the thread.
    */
   static class ThreadState extends PayloadSlot<AiPayload> {
      public List<ModelMessage> messages;
      public Object input;
      private ModelRequestAdapter springRequest;
      private ReflectiveRequest lc4jRequest;

      private ThreadState(AbstractProbe probe) {
         super(probe);
      }

      /**
       * The same instance is re-initialised and returned on each call, so its contents reflect
       * only the latest call on this thread.
       */
      public ModelRequest buildSpringRequest(ModelAdapter adapter, List<?> instructions, AiPayload payload) {
         if (springRequest == null) {
            springRequest = new ModelRequestAdapter();
         }
         springRequest.init(adapter, instructions, payload);
         return springRequest;
      }

      public ModelRequest buildLc4jRequest(RequestAccessor accessor, List<?> instructions, AiPayload payload) {
         if (lc4jRequest == null) {
            lc4jRequest = new ReflectiveRequest();
         }
         lc4jRequest.buildRequest(accessor, instructions, payload);
         return lc4jRequest;
      }
   }

   /**
    * Payload describing an AI model method invocation.
    */
   public static class AiPayload extends DualPayloadInfo {
      /**
       * kind is fixed at construction to CHAT_KIND or EMBEDDING_KIND. name starts as the model
       * name or label and is replaced by a script result when one is returned.
       */
      public final int kind;
      public String name;

      public AiPayload(String desc, int kind, String name) {
         super(ProbeHandler.getZendeNoDescriptor(desc));
         this.kind = kind;
         this.name = name;
      }

      @Override
      public int getType() {
         return -50;
      }
   }
}
