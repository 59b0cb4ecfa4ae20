/*
 * Instruments Apache HttpClient 5 classic and async clients so each outgoing request can be
 * recorded as an event, tagged with a remote call-site identifier, or both. getInterceptionMethods
 * lists the hooked methods and the handler names they dispatch to, and the public methods take the
 * hooked objects and return replacements. A synchronous call parks its payload in the thread's
 * ProbeState from startExecute until completeCall or completeWithError. An async call wraps
 * producers, consumers and exchanges in AsyncPayloadHolder objects that carry an AsyncSite and
 * later the payload. When the connection map is in use, finished payloads wait in payloadMap or in
 * their holder until a release hook emits them.
 */
package com.zendeno.agent.probe.http;

import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.AsyncSite;
import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.async.AsyncPayloadHolder;
import com.zendeno.agent.probe.support.ArgumentKind;
import com.zendeno.agent.probe.support.MethodDefinition;
import com.zendeno.agent.probe.support.ProbeDefinition;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.LoaderContextType;

import java.util.Map;

@ProbeDefinition(methods = @MethodDefinition(name = "fluent", kind = ArgumentKind.RUNNABLE, index = 0))
public class ApacheHttpClientProbe extends AbstractProbe
{
    /**
     * This is the target class of the three hooks whose handler is release.
     */
    private static final String internalExecRuntimeClass = "org.apache.hc.client5.http.impl.classic.InternalExecRuntime";

    /**
     * Per-thread state shared by a sync call's start and completion hooks: pendingPayload,
     * endpointKey, remoteId, asyncSite, contextStack and threadManager.
     */
    private final ThreadLocal<ProbeState> contextHolder;
    /**
     * Passed to resolveName together with the trace id.
     */
    private final String clientKey;
    /**
     * Maps a stashed endpoint key or an exchange id to a completed payload. releaseTrackedCall
     * removes the entry and emits its event.
     */
    private final Map<Object, Object> payloadMap;
    /**
     * Supplies the policy checks (URL tracking, connection map, full-URL reporting) and creates
     * and emits the request events.
     */
    private final HttpRequestProbe trackingHelper;

    public ApacheHttpClientProbe(boolean tracking, String clientKey,
                                 ThreadLocal<ProbeState> contextHolder, Map<Object, Object> payloadMap,
                                 HttpRequestProbe trackingHelper)
    {
        super(tracking);
        this.contextHolder = contextHolder;
        this.clientKey = clientKey;
        this.payloadMap = payloadMap;
        this.trackingHelper = trackingHelper;
    }

    /**
     * Callers dereference the result without a null check, so contextHolder must yield a
     * ProbeState on every thread that reaches these hooks.
     */
    protected ProbeState currentState()
    {
        return contextHolder.get();
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods()
    {
        // These are JVM method descriptors. Both classic doExecute hooks share the sync one, and
        // both async doExecute hooks share the async one.
        String syncExecuteDesc =
            "(Lorg/apache/hc/core5/http/HttpHost;Lorg/apache/hc/core5/http/ClassicHttpRequest;Lorg/apache/hc/core5/http/protocol/HttpContext;)Lorg/apache/hc/client5/http/impl/classic/CloseableHttpResponse;";
        String asyncExecuteDesc =
            "(Lorg/apache/hc/core5/http/HttpHost;Lorg/apache/hc/core5/http/nio/AsyncRequestProducer;Lorg/apache/hc/core5/http/nio/AsyncResponseConsumer;Lorg/apache/hc/core5/http/nio/HandlerFactory;Lorg/apache/hc/core5/http/protocol/HttpContext;Lorg/apache/hc/core5/concurrent/FutureCallback;)Ljava/util/concurrent/Future;";

        // Each entry gives a class, method, descriptor and flag word, plus the handler name and,
        // through withArgs, the argument indexes it receives. The async doExecute is hooked twice
        // so the producer (args 1 and 2) and the consumer (arg 2) each get their own handler.
        // Entries without withLoaderContext carry no APACHE_5_HTTP loader context.
        return new InterceptionDefinition[] {
            new InterceptionDefinition("org.apache.hc.client5.http.impl.classic.InternalHttpClient", "doExecute",
                syncExecuteDesc, 0x3000000000L)
                .withHandler("execute").withArgs(new int[] { 0, 1 }).withReplacedArg(1).withLoaderContext(LoaderContextType.APACHE_5_HTTP),
            new InterceptionDefinition("org.apache.hc.client5.http.impl.classic.MinimalHttpClient", "doExecute",
                syncExecuteDesc, 0x3000000000L)
                .withHandler("executeMinimal").withArgs(new int[] { 0, 1 }).withReplacedArg(1).withLoaderContext(LoaderContextType.APACHE_5_HTTP),
            new InterceptionDefinition("org.apache.hc.client5.http.impl.classic.CloseableHttpResponse", "<init>",
                "(Lorg/apache/hc/core5/http/ClassicHttpResponse;"
                    + "Lorg/apache/hc/client5/http/classic/ExecRuntime;)V",
                0x1800L).withHandler("initCloseable").withArgs(new int[] { 1 }),
            new InterceptionDefinition(internalExecRuntimeClass, "releaseEndpoint", "()V", 0x800001800L)
                .withHandler("release"),
            new InterceptionDefinition(internalExecRuntimeClass, "discardEndpoint", "()V", 0x800001800L)
                .withHandler("release"),
            new InterceptionDefinition(internalExecRuntimeClass, "cancel", "()Z", 0x800001800L)
                .withHandler("release"),
            new InterceptionDefinition("org.apache.hc.client5.http.impl.async.InternalAbstractHttpAsyncClient",
                "doExecute", asyncExecuteDesc, 0x1800L)
                .withHandler("asyncExecuteProducer").withArgs(new int[] { 1, 2 }).withReplacedArg(1).withLoaderContext(LoaderContextType.APACHE_5_HTTP),
            new InterceptionDefinition("org.apache.hc.client5.http.impl.async.InternalAbstractHttpAsyncClient",
                "doExecute", asyncExecuteDesc, 0x1800L)
                .withHandler("asyncExecuteConsumer").withArgs(new int[] { 2 }).withReplacedArg(2).withLoaderContext(LoaderContextType.APACHE_5_HTTP),
            new InterceptionDefinition("org.apache.hc.client5.http.impl.async.MinimalHttpAsyncClient", "execute",
                "(Lorg/apache/hc/core5/http/nio/AsyncClientExchangeHandler;" +
                    "Lorg/apache/hc/core5/http/nio/HandlerFactory;" +
                    "Lorg/apache/hc/core5/http/protocol/HttpContext;" +
                    ")Lorg/apache/hc/core5/concurrent/Cancellable;",
                0x1800L)
                .withHandler("asyncExecuteExchange").withArgs(new int[] { 0 }).withReplacedArg(0).withLoaderContext(LoaderContextType.APACHE_5_HTTP),
            new InterceptionDefinition("org.apache.hc.client5.http.impl.async.MinimalH2AsyncClient", "execute",
                "(Lorg/apache/hc/core5/http/nio/AsyncClientExchangeHandler;" +
                    "Lorg/apache/hc/core5/http/nio/HandlerFactory;" +
                    "Lorg/apache/hc/core5/http/protocol/HttpContext;" +
                    ")Lorg/apache/hc/core5/concurrent/Cancellable;",
                0x1800L)
                .withHandler("asyncExecuteExchange").withArgs(new int[] { 0 }).withReplacedArg(0).withLoaderContext(LoaderContextType.APACHE_5_HTTP),
            new InterceptionDefinition("org/apache/hc/client5/http/impl/async/MinimalHttpAsyncClient$InternalAsyncClientEndpoint", "execute",
                "(Lorg/apache/hc/core5/http/nio/AsyncClientExchangeHandler;" +
                    "Lorg/apache/hc/core5/http/nio/HandlerFactory;" +
                    "Lorg/apache/hc/core5/http/protocol/HttpContext;)V",
                0x1800L)
                .withHandler("internalExecuteExchange").withArgs(new int[] { 0 }).withReplacedArg(0).withLoaderContext(LoaderContextType.APACHE_5_HTTP),
            new InterceptionDefinition(ApacheHookAccessor.exchangeClassName, "produceRequest",
                "(Lorg/apache/hc/core5/http/nio/RequestChannel;" +
                    "Lorg/apache/hc/core5/http/protocol/HttpContext;)V",
                0x800001800L)
                .withHandler("exchangeProduceRequest").withArgs(new int[] { 0 }).withReplacedArg(0).withLoaderContext(LoaderContextType.APACHE_5_HTTP),
            new InterceptionDefinition(ApacheHookAccessor.exchangeClassName, "consumeResponse",
                "(Lorg/apache/hc/core5/http/HttpResponse;Lorg/apache/hc/core5/http/EntityDetails;" +
                    "Lorg/apache/hc/core5/http/protocol/HttpContext;)V",
                0x800001800L)
                .withHandler("consumeResponse").withArgs(new int[] { 0 }).withLoaderContext(LoaderContextType.APACHE_5_HTTP),
            new InterceptionDefinition(ApacheHookAccessor.exchangeClassName, "releaseResources", "()V", 0x800001800L)
                .withHandler("releaseResources"),
            new InterceptionDefinition(ApacheHookAccessor.exchangeClassName, "failed", "(Ljava/lang/Exception;)V",
                0x800001800L)
                .withHandler("failed").withArgs(new int[] { 0 }),
            new InterceptionDefinition(ApacheHookAccessor.requestProducerClassName, "sendRequest",
                "(Lorg/apache/hc/core5/http/nio/RequestChannel;" +
                    "Lorg/apache/hc/core5/http/protocol/HttpContext;)V",
                0x800001800L)
                .withHandler("producerSendRequest").withArgs(new int[] { 0 }).withReplacedArg(0).withLoaderContext(LoaderContextType.APACHE_5_HTTP),
            new InterceptionDefinition(ApacheHookAccessor.requestChannelClassName, "sendRequest",
                "(Lorg/apache/hc/core5/http/HttpRequest;" +
                    "Lorg/apache/hc/core5/http/EntityDetails;" +
                    "Lorg/apache/hc/core5/http/protocol/HttpContext;)V",
                0x800001800L)
                .withHandler("channelSendRequest").withArgs(new int[] { 0 }).withReplacedArg(0).withLoaderContext(LoaderContextType.APACHE_5_HTTP),
            new InterceptionDefinition(ApacheHookAccessor.responseConsumerClassName, "releaseResources", "()V", 0x800001800L)
                .withHandler("releaseResources"),
            new InterceptionDefinition(ApacheHookAccessor.responseConsumerClassName, "consumeResponse",
                "(Lorg/apache/hc/core5/http/HttpResponse;" +
                    "Lorg/apache/hc/core5/http/EntityDetails;" +
                    "Lorg/apache/hc/core5/http/protocol/HttpContext;" +
                    "Lorg/apache/hc/core5/concurrent/FutureCallback;)V",
                0x800001800L)
                .withHandler("consumeResponse").withArgs(new int[] { 0 }).withLoaderContext(LoaderContextType.APACHE_5_HTTP),
            new InterceptionDefinition(ApacheHookAccessor.responseConsumerClassName, "failed", "(Ljava/lang/Exception;)V",
                0x800001800L)
                .withHandler("failed").withArgs(new int[] { 0 })
        };
    }

    /**
     * Does the shared start-of-request work and returns the remote identifier, or null when
     * neither tracking nor recording is active. With tracking, the call site comes first from a
     * seed site with a nonzero id, else from a RequestContext on top of the context stack, else
     * from a new site entered with aux1 and aux2. With recording, a payload is created and stored
     * in seedHolder (async) or state.pendingPayload (sync).
     */
    private String traceOutgoing(AsyncPayloadHolder seedHolder, AsyncSite seedSite,
                                 String aux1, String aux2,
                                 Object baseUri, Object request,
                                 ProbeState state, ApacheHookAccessor accessor)
    {
        boolean isTracking = isRemoteTrackingUpdatePossible();
        boolean isRecording = this.recording;
        if (!isRecording && !isTracking)
            return null;

        String identifier = null;
        String requestUrl = null;

        if (isTracking)
        {
            boolean shouldTrack = true;

            // With URL tracking off, every request counts as tracked and the URL is not built yet.
            if (trackingHelper.isUrlTrackingEnabled())
            {
                requestUrl = buildRequestUrl(accessor, request, baseUri);
                shouldTrack = trackingHelper.isTrackedUri(state, false, requestUrl);
            }

            if (shouldTrack)
            {
                CallSite callSite = null;
                // A seed site whose id is 0 yields no call site and no identifier. The context
                // stack is consulted only when there is no seed at all.
                if (seedSite != null)
                {
                    if (seedSite.getId() != 0)
                        callSite = seedSite;
                }
                else
                {
                    Object activeSpan = state.contextStack.peek();
                    if (activeSpan instanceof HttpRequestProbe.RequestContext)
                    {
                        callSite = ((HttpRequestProbe.RequestContext) activeSpan).callSite;
                    }
                    else
                    {
                        callSite = state.threadManager.enterCallSite(aux1, aux2, true);
                    }
                }

                if (callSite != null)
                {
                    identifier = callSite.toRemoteString();
                    if (callSite instanceof AsyncSite.FlaggedAsyncSite)
                    {
                        ProbeHandler.registerCallSite((AsyncSite.FlaggedAsyncSite) callSite);
                    }
                }
            }
        }

        if (isRecording)
        {
            // Reuses the URL already built for the tracking check instead of building it a second
            // time.
            if (requestUrl == null)
                requestUrl = buildRequestUrl(accessor, request, baseUri);

            String targetHost = "<unknown>";
            // Without eventRecording the host stays "<unknown>".
            if (eventRecording)
            {
                targetHost = accessor.readUriString(request);
            }

            String formattedUrl = trackingHelper.resolveRequestName(state, true, requestUrl);
            // A null name from resolveRequestName means no payload is created for this request.
            boolean shouldFormat = formattedUrl != null;

            if (shouldFormat)
            {
                String httpKey = null;
                // The full URL is attached only when the helper reports full URLs; otherwise
                // httpKey stays null.
                if (trackingHelper.isFullUrlReported())
                    httpKey = requestUrl;

                HttpRequestProbe.RequestPayload payload =
                    trackingHelper.createSimpleRequest(formattedUrl, httpKey, targetHost);

                if (seedSite instanceof AsyncSite.FlaggedAsyncSite)
                    ProbeHandler.registerPayload((AsyncSite.FlaggedAsyncSite) seedSite, 0x8000);

                state.threadManager.fillAsync(seedSite, payload, 0x8000);

                // An async caller passes a holder so the payload travels with the wrapped object.
                // A sync caller leaves it in the thread state for completeCall or
                // completeWithError.
                if (seedHolder != null)
                {
                    seedHolder.__ejt_setPayload(payload);
                }
                else
                {
                    state.pendingPayload = payload;
                }
            }
        }

        return identifier;
    }

    /**
     * Tries the exchange unwrap first and falls back to the producer unwrap. The result is turned
     * into text with String.valueOf before the base URI is considered.
     */
    private String buildRequestUrl(ApacheHookAccessor accessor, Object request, Object baseUri)
    {
        Object requestWrapper = accessor.unwrapExchange(request);
        if (requestWrapper == null)
            requestWrapper = accessor.unwrapProducer(request);

        String uriStr = String.valueOf(requestWrapper);

        // Relative request URIs are prefixed with the base URI
        if (baseUri != null && !uriStr.startsWith("http"))
        {
            if (uriStr.isEmpty() || uriStr.startsWith("/"))
                uriStr = baseUri + uriStr;
            else
                uriStr = baseUri + "/" + uriStr;
        }

        return uriStr;
    }

    /**
     * The classic and minimal entry points share completeCall and completeWithError. They differ
     * only in the class name passed to startExecute.
     */
    public void finishSyncCall(Object response, ApacheHookAccessor accessor)
    {
        completeCall(response, accessor);
    }

    public void failSyncCall(Throwable error)
    {
        completeWithError(error);
    }

    public Object startSyncCall(ApacheHookAccessor accessor, Object requestBase, Object requestObj)
    {
        // The class name and "doExecute" serve as aux strings if traceOutgoing has to enter a new
        // call site.
        return startExecute(accessor, "org.apache.hc.client5.http.impl.classic.InternalHttpClient", requestBase, requestObj);
    }

    public void finishMinimalCall(Object response, ApacheHookAccessor accessor)
    {
        completeCall(response, accessor);
    }

    public void failMinimalCall(Throwable error)
    {
        completeWithError(error);
    }

    public Object startMinimalCall(ApacheHookAccessor accessor, Object requestBase, Object requestObj)
    {
        return startExecute(accessor, "org.apache.hc.client5.http.impl.classic.MinimalHttpClient", requestBase, requestObj);
    }

    /**
     * Remembers the endpoint only while a sync payload is pending and the connection map is in
     * use, so completeCall can park the payload under it. A later call on the same thread
     * overwrites the earlier key.
     */
    public void stashResponseKey(Object endpoint)
    {
        if (endpoint == null || !recording || !trackingHelper.usesConnectionMap())
            return;

        ProbeState state = currentState();
        if (state.pendingPayload != null)
            state.endpointKey = endpoint;
    }

    /**
     * Clears remoteId and endpointKey first, so the thread state is reset even when there is no
     * payload or no response. A null response drops the payload without any event. Otherwise the
     * status code is set; with the connection map and a stashed endpoint the payload is parked in
     * payloadMap, and if not, the event is recorded at once.
     */
    private void completeCall(Object response, ApacheHookAccessor accessor)
    {
        ProbeState state = currentState();
        state.remoteId = null;
        Object connectionKey = state.endpointKey;
        state.endpointKey = null;

        HttpRequestProbe.RequestPayload payload = state.pendingPayload;
        if (payload == null)
            return;

        state.pendingPayload = null;
        if (response == null)
            return;

        int statusCode = accessor.readStatusValue(response);
        payload.setStatusCode(statusCode);

        if (trackingHelper.usesConnectionMap() && connectionKey != null)
        {
            payloadMap.put(connectionKey, payload);
        }
        else
        {
            trackingHelper.recordRequestEvent(state.threadManager, payload);
        }
    }

    /**
     * Performs the same reset as completeCall, but reports the pending payload as a failure
     * carrying the throwable.
     */
    private void completeWithError(Throwable error)
    {
        ProbeState state = currentState();
        state.remoteId = null;
        state.endpointKey = null;

        HttpRequestProbe.RequestPayload payload = state.pendingPayload;
        if (payload == null)
            return;

        state.pendingPayload = null;
        trackingHelper.reportRequestFailure(state.threadManager, error, payload);
    }

    /**
     * Returns the object to use in place of requestObj. A null request comes back untouched, and
     * resolveName can replace the request only when traceOutgoing produced an identifier. A
     * throwable from resolveName is reported and the original request is returned.
     */
    public Object startExecute(ApacheHookAccessor accessor, String className,
                               Object requestBase, Object requestObj)
    {
        if (requestObj == null)
            return requestObj;

        ProbeState state = currentState();
        String traceId = traceOutgoing(null, state.asyncSite, className, "doExecute",
            requestBase, requestObj, state, accessor);

        if (traceId != null)
        {
            // completeCall and completeWithError clear this again when the call ends.
            state.remoteId = traceId;
            try
            {
                return accessor.getContext().resolveName(requestObj, clientKey, traceId);
            }
            catch (Throwable t)
            {
                ProbeHandler.handleThrowable(t);
                return requestObj;
            }
        }

        return requestObj;
    }

    /**
     * Emits the event for a payload parked by completeCall. A missing key, such as a second
     * release of the same key, does nothing because remove returns null.
     */
    public void releaseTrackedCall(Object exchangeId)
    {
        if (!recording || !trackingHelper.usesConnectionMap())
            return;

        HttpRequestProbe.RequestPayload payload =
            (HttpRequestProbe.RequestPayload) payloadMap.remove(exchangeId);

        if (payload != null)
            trackingHelper.recordRequestEvent(null, payload);
    }

    /**
     * Wraps the producer unless it is null, neither recording nor remote tracking is active, or
     * its class is a MinimalHttpAsyncClient inner class or lies in the agent's own package. Any
     * failure returns the producer unwrapped.
     */
    public Object wrapAsyncProducer(ApacheHookAccessor accessor, Object producer) throws Throwable
    {
        if (producer == null || (!recording && !isRemoteTracking()))
            return producer;

        try
        {
            String className = producer.getClass().getName();
            if (className.startsWith("org.apache.hc.client5.http.impl.async.MinimalHttpAsyncClient$"))
                return producer;

            if (className.startsWith("com.zendeno.agent"))
                return producer;

            return createAsyncWrapper(accessor, producer);
        }
        catch (Throwable t)
        {
            handleThrowable(t);
            return producer;
        }
    }

    /**
     * Unlike the producer path, no class-name filter applies, so any non-null consumer is wrapped
     * while recording or remote tracking is on.
     */
    public Object wrapAsyncConsumer(ApacheHookAccessor accessor, Object consumer) throws Throwable
    {
        if (consumer == null || (!recording && !isRemoteTracking()))
            return consumer;
        return createAsyncWrapper(accessor, consumer);
    }

    /**
     * Attaches the thread's AsyncSite, creating one if none is set, to a holder from
     * wrapAsyncHandler. A null site, a null holder or any throwable leaves the original object in
     * place.
     */
    private Object createAsyncWrapper(ApacheHookAccessor accessor, Object original) throws Throwable
    {
        try
        {
            ProbeState state = currentState();

            AsyncSite site = state.asyncSite;
            if (site == null)
                site = state.threadManager.createAsyncSite(tracking, recording, 0x8000);

            if (site == null)
                return original;

            AsyncPayloadHolder holder = accessor.wrapAsyncHandler(original);
            if (holder == null)
                return original;

            holder.__ejt_setData(site);
            return holder;
        }
        catch (Throwable t)
        {
            handleThrowable(t);
            return original;
        }
    }

    /**
     * Works like createAsyncWrapper but builds the holder with accessor.wrapRequest.
     */
    public Object wrapAsyncRequest(ApacheHookAccessor accessor, Object requestObj) throws Throwable
    {
        if (requestObj == null || (!recording && !isRemoteTracking()))
            return requestObj;

        try
        {
            ProbeState state = currentState();

            AsyncSite site = state.asyncSite;
            if (site == null)
                site = state.threadManager.createAsyncSite(tracking, recording, 0x8000);

            if (site == null)
                return requestObj;

            AsyncPayloadHolder holder = accessor.wrapRequest(requestObj);
            if (holder == null)
                return requestObj;

            holder.__ejt_setData(site);
            return holder;
        }
        catch (Throwable t)
        {
            handleThrowable(t);
            return requestObj;
        }
    }

    /**
     * If requestObj is a holder, it becomes the data of the holder unwrapped from sourceHolder,
     * and that unwrapped holder is returned. Otherwise, or when nothing unwraps, sourceHolder is
     * returned unchanged.
     */
    public Object rebindPayloadTarget(ApacheHookAccessor accessor, Object sourceHolder,
                                      Object requestObj) throws Throwable
    {
        if (sourceHolder == null || !(requestObj instanceof AsyncPayloadHolder))
            return sourceHolder;

        AsyncPayloadHolder source = (AsyncPayloadHolder) requestObj;
        AsyncPayloadHolder target = accessor.unwrapRequestHolder(sourceHolder);
        if (target != null)
        {
            target.__ejt_setData(source);
            return target;
        }

        return sourceHolder;
    }

    /**
     * Copies the source holder's data, such as its AsyncSite, onto a new producer wrapper, so the
     * wrapper holds the site directly.
     */
    public Object transferPayloadFromSource(ApacheHookAccessor accessor, Object sourceObj,
                                            Object targetObj) throws Throwable
    {
        if (sourceObj == null || targetObj == null)
            return targetObj;

        AsyncPayloadHolder source = (AsyncPayloadHolder) sourceObj;
        AsyncPayloadHolder target = accessor.wrapProducer(targetObj);
        if (target != null)
        {
            target.__ejt_setData(source.__ejt_getData());
            return target;
        }

        return targetObj;
    }

    /**
     * Stores the source holder itself as data, building the holder-of-holder chain that
     * continueAsyncExecute unpacks.
     */
    public Object transferPayloadToTarget(ApacheHookAccessor accessor, Object sourceObj,
                                          Object targetObj) throws Throwable
    {
        if (sourceObj == null || targetObj == null)
            return targetObj;

        AsyncPayloadHolder source = (AsyncPayloadHolder) sourceObj;
        AsyncPayloadHolder target = accessor.wrapProducer(targetObj);
        if (target != null)
        {
            target.__ejt_setData(source);
            return target;
        }

        return targetObj;
    }

    /**
     * Expects a two-level chain: the seed holder's data is a holder whose data is the AsyncSite.
     * The payload is written into that middle holder. No base URI is passed, so the URL comes from
     * the request alone. The empty aux strings matter only when the site is null and no
     * RequestContext is on the stack.
     */
    public Object continueAsyncExecute(ApacheHookAccessor accessor, Object seedObj,
                                       Object requestObj) throws Throwable
    {
        if (seedObj == null || requestObj == null)
            return requestObj;

        AsyncPayloadHolder seedHolder = (AsyncPayloadHolder) seedObj;
        AsyncPayloadHolder dataHolder = (AsyncPayloadHolder) seedHolder.__ejt_getData();

        String traceId = traceOutgoing(dataHolder, (AsyncSite) dataHolder.__ejt_getData(),
            "", "", null, requestObj, currentState(), accessor);

        if (traceId != null)
        {
            return accessor.getContext().resolveName(requestObj, clientKey, traceId);
        }

        return requestObj;
    }

    /**
     * Used in connection-map mode, where completePayload leaves the payload in the holder. This
     * emits it and clears the holder, so a repeated release records nothing.
     */
    public void releasePayloadBinding(Object holderObj)
    {
        if (!recording || !trackingHelper.usesConnectionMap())
            return;

        AsyncPayloadHolder holder = (AsyncPayloadHolder) holderObj;
        HttpRequestProbe.RequestPayload payload =
            (HttpRequestProbe.RequestPayload) holder.__ejt_getPayload();

        if (payload != null)
        {
            holder.__ejt_setPayload(null);
            trackingHelper.recordRequestEvent(null, payload);
        }
    }

    /**
     * Reports the failure in either mode and clears the holder, so a later completion or release
     * for the same holder finds no payload. A null error is ignored.
     */
    public void failPayload(Object holderObj, Exception error)
    {
        if (!recording || error == null)
            return;

        AsyncPayloadHolder holder = (AsyncPayloadHolder) holderObj;
        HttpRequestProbe.RequestPayload payload =
            (HttpRequestProbe.RequestPayload) holder.__ejt_getPayload();

        if (payload != null)
        {
            holder.__ejt_setPayload(null);
            trackingHelper.reportRequestFailure(null, error, payload);
        }
    }

    /**
     * Always stamps the status code. Only without the connection map is the event emitted and the
     * holder cleared here; otherwise the payload waits for releasePayloadBinding. A null response
     * leaves the payload untouched.
     */
    public void completePayload(ApacheHookAccessor accessor, Object holderObj, Object response)
    {
        if (!recording || response == null)
            return;

        AsyncPayloadHolder holder = (AsyncPayloadHolder) holderObj;
        HttpRequestProbe.RequestPayload payload =
            (HttpRequestProbe.RequestPayload) holder.__ejt_getPayload();

        if (payload != null)
        {
            int statusCode = accessor.readStatusValue(response);
            payload.setStatusCode(statusCode);

            if (!trackingHelper.usesConnectionMap())
            {
                holder.__ejt_setPayload(null);
                trackingHelper.recordRequestEvent(null, payload);
            }
        }
    }

    /**
     * Unlike the async wrappers, this always creates a fresh AsyncSite rather than reusing
     * state.asyncSite.
     */
    public Runnable wrapRunnable(Runnable original)
    {
        if (original == null)
            return original;

        boolean isRecordingCapable = this.recording;
        boolean isTrackingCapable = this.isRemoteTracking();
        if (!isRecordingCapable && !isTrackingCapable)
            return original;

        ProbeState state = currentState();
        AsyncSite site = state.threadManager.createAsyncSite(isTrackingCapable, isRecordingCapable, 0x8000);
        if (site == null)
            return original;

        return new AsyncRunnableWrapper(site, original);
    }
}
