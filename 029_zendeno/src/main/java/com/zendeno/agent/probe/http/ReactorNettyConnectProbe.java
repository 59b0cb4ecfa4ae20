/*
 * Instruments reactor-netty's HttpClientConnect.connect through a RequestAccessor over the client
 * request. It runs in two phases. First, when remote tracking is possible, it adds a tracking
 * header that carries the current async site or a newly entered call site. Second, when recording,
 * it builds a request payload and installs response, error, disconnect and deferred-request
 * callbacks on the request. Those callbacks return through onReceive, onError, onCompleted and
 * onFinish, which hand the payload to the HttpRequestProbe tracker. The wrap methods wrap the
 * lambdas given to the annotated WebFlux methods, so that ProbeState.asyncSite holds a captured
 * site while they run, and interceptConnect reads that field.
 */
package com.zendeno.agent.probe.http;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.AsyncSite;
import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.recording.ProbeContext;
import com.zendeno.agent.probe.support.ArgumentKind;
import com.zendeno.agent.probe.support.MethodDefinition;
import com.zendeno.agent.probe.support.ProbeDefinition;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.LoaderContextType;

import java.net.URI;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@ProbeDefinition(methods = {@MethodDefinition(name = "webfluxExchange", kind = ArgumentKind.FUNCTION, index = 0),
        @MethodDefinition(name = "webfluxExchangeDefer2", kind = ArgumentKind.SUPPLIER, index = 0),
        @MethodDefinition(name = "webfluxExchange5", kind = ArgumentKind.SUPPLIER, index = 0),
        @MethodDefinition(name = "webfluxApacheConnect", kind = ArgumentKind.SUPPLIER, index = 0),
        @MethodDefinition(name = "webfluxApacheExecute", kind = ArgumentKind.CONSUMER, index = 0)})
public class ReactorNettyConnectProbe extends AbstractProbe {
    // Name of the header written onto tracked outgoing requests; it comes from the constructor's
    // options argument.
    private final String remoteHeaderName;
    // Source of the per-thread ProbeState. Callers dereference the result without a null check, so
    // it must yield a state on every thread that reaches them.
    private final ThreadLocal<ProbeState> contextHolder;
    // Decides which URLs are tracked, names requests, and records request events and failures.
    final HttpRequestProbe tracker;

    public ReactorNettyConnectProbe(boolean enabled, String options, ThreadLocal<ProbeState> context ,HttpRequestProbe probe) {
        super(enabled);
        this.contextHolder = context;
        this.remoteHeaderName = options;
        this.tracker = probe;
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        // One target: the no-argument connect method that returns a Mono, loaded in the reactor
        // client loader context.
        return new InterceptionDefinition[]{
                new InterceptionDefinition("reactor.netty.http.client.HttpClientConnect", "connect", "()Lreactor/core/publisher/Mono;",
                        34359744512L).withName("reactorConnect").withLoaderContext(LoaderContextType.REACTOR_CLIENT)
        };
    }

    // Values read from the accessor (reactorRequest, uri, uriString, deferred, ctx) are fetched
    // lazily and kept, so the recording phase reuses whatever the tracking phase already resolved.
    // A null request configuration at any point ends the whole method, skipping recording as well.
    public void interceptConnect(RequestAccessor accessor, Object clientRequest) throws Exception {
        Boolean deferred = null;
        Object reactorRequest = null;
        URI uri = null;
        String uriString = null;
        ProbeState ctx = null;
        if (isRemoteTrackingUpdatePossible()) {
            boolean isTrackedUri = true;
            // With URL tracking off, isTrackedUri stays true and every request gets the header.
            // With it on, only URIs that the tracker accepts get the header.
            if (tracker.isUrlTrackingEnabled()) {
                reactorRequest = accessor.getConfiguration(clientRequest);
                if (reactorRequest == null) {
                    return;
                }

                uri = accessor.getUri(reactorRequest);
                if (uri == null) {
                    uriString = resolveRequestPath(accessor, reactorRequest);
                } else {
                    uriString = uri.toString();
                }

                if (uriString != null) {
                    String nameToCheck = uriString;
                    // A bare "/" path with deferred configuration means the real URI is not known
                    // yet, so the check runs against the placeholder name "<deferred>" instead.
                    if (uriString.equals("/")) {
                        deferred = accessor.hasDeferredConfig(reactorRequest);
                        if (deferred) {
                            nameToCheck = "<deferred>";
                        }
                    }

                    ctx = currentContext();
                    isTrackedUri = this.tracker.isTrackedUri(ctx, false, nameToCheck);
                }
            }

            if (isTrackedUri) {
                if (ctx == null) {
                    ctx = this.currentContext();
                }

                // A site installed by one of the wrapper classes takes priority. An id of 0 means
                // no header is added.
                AsyncSite asyncSite = ctx.asyncSite;
                if (asyncSite != null) {
                    if (asyncSite.getId() != 0) {
                        if (reactorRequest == null) {
                            reactorRequest = accessor.getConfiguration(clientRequest);
                            if (reactorRequest == null) {
                                return;
                            }
                        }

                        // Flagged sites are registered with ProbeHandler before their remote
                        // string goes into the header.
                        if (asyncSite instanceof AsyncSite.FlaggedAsyncSite) {
                            ProbeHandler.registerCallSite((AsyncSite.FlaggedAsyncSite) asyncSite);
                        }

                        accessor.addHeader(reactorRequest, remoteHeaderName, asyncSite.getRemoteStringInAgent());
                    }
                } else {
                    // With no async site, a call site for connect is entered on this thread. A
                    // null result or an id of 0 skips the header.
                    CallSite cs = ctx.threadManager.enterCallSite("reactor.netty.http.client.HttpClientConnect", "connect", true);
                    if (cs != null && cs.getId() != 0) {
                        if (reactorRequest == null) {
                            reactorRequest = accessor.getConfiguration(clientRequest);
                            if (reactorRequest == null) {
                                return;
                            }
                        }

                        accessor.addHeader(reactorRequest, remoteHeaderName, cs.getRemoteStringInAgent());
                    }
                }
            }
        }

        if (this.recording) {
            if (reactorRequest == null) {
                reactorRequest = accessor.getConfiguration(clientRequest);
                if (reactorRequest == null) {
                    return;
                }
            }

            if (ctx == null) {
                ctx = this.currentContext();
            }

            // deferred is still null when the tracking phase never reached the "/" check, so it is
            // looked up here.
            if (deferred == null) {
                deferred = accessor.hasDeferredConfig(reactorRequest);
            }

            String description = null;
            String urlString = null;
            HttpRequestProbe.RequestPayload payload = null;

            ReactorNettyConnectProbe.RemoteNamedPayload namedPayload;
            // For a deferred request, the payload starts from the request method only, and its
            // description is applied later by onCompleted from the response.
            if (deferred) {
                namedPayload = new ReactorNettyConnectProbe.RemoteNamedPayload(accessor.getMethod(reactorRequest));
                payload = namedPayload;
            } else {
                if (uri == null && uriString == null) {
                    uri = accessor.getUri(reactorRequest);
                    if (uri == null) {
                        uriString = resolveRequestPath(accessor, reactorRequest);
                        description = tracker.resolveRequestName(ctx, true, uriString);
                        if (tracker.isFullUrlReported()) {
                            urlString = uriString;
                        }
                    } else if (tracker.isFullUrlReported()) {
                        uriString = uri.toString();
                        urlString = uriString;
                        description = tracker.resolveUriStringName(ctx, true, uriString, uri);
                    } else {
                        description = tracker.resolveUriName(ctx, true, uri);
                    }
                } else if (uriString == null) {
                    if (tracker.isFullUrlReported()) {
                        uriString = uri.toString();
                        urlString = uriString;
                        description = tracker.resolveUriStringName(ctx, true, uriString, uri);
                    } else {
                        description = tracker.resolveUriName(ctx, true, uri);
                    }
                } else {
                    description = this.tracker.resolveRequestName(ctx, true, uriString);
                    if (this.tracker.isFullUrlReported()) {
                        urlString = uriString;
                    }
                }

                // A null description leaves payload null, so nothing further is recorded for a
                // non-deferred request.
                if (description != null) {
                    payload = new HttpRequestProbe.RequestPayload(contextImpl, description, urlString, accessor.getMethod(reactorRequest));
                }
            }

            if (payload != null) {
                // asyncSite may be null here, and it is passed to fillAsync as it is.
                AsyncSite asyncSite = ctx.asyncSite;
                if (asyncSite instanceof AsyncSite.FlaggedAsyncSite) {
                    ProbeHandler.registerPayload((AsyncSite.FlaggedAsyncSite) asyncSite, 32768);
                }

                boolean useConnectionMap = tracker.usesConnectionMap();
                ProbeThreadManager probeContext = ctx.threadManager;
                probeContext.fillAsync(asyncSite, payload, 32768);
                // One callbacks object shares the payload, the deferred flag, the accessor and the
                // request among every handler installed below.
                ResponseCallbacks callbacks = new ResponseCallbacks(this, payload, useConnectionMap, deferred, accessor, reactorRequest);
                accessor.setRequestErrorHandler(reactorRequest, callbacks.requestErrorHandler());
                accessor.setResponseHandler(reactorRequest, callbacks.responseHandler());
                accessor.setResponseErrorHandler(reactorRequest, callbacks.errorHandler());
                // A disconnect handler is installed only when the tracker uses a connection map.
                if (useConnectionMap) {
                    accessor.setDisconnectHandler(reactorRequest, callbacks.connectionHandler());
                }

                // Only deferred requests get a request handler.
                if (deferred) {
                    accessor.setRequestHandler(reactorRequest, callbacks.deferredHandler());
                }
            }
        }

    }

    private ProbeState currentContext() {
        return contextHolder.get();
    }

    private String resolveRequestPath(RequestAccessor accessor, Object reactorRequest) {
        String path = accessor.getUriString(reactorRequest);
        if (path == null) {
            path = "/";
        }

        if (path.startsWith("/")) {
            String host = accessor.getBaseUrl(reactorRequest);
            if (host != null) {
                if (host.endsWith("/")) {
                    host = host.substring(0, host.length() - 1);
                }

                path = host + path;
            }
        }

        return path;
    }

    // Casts the payload to RemoteNamedPayload, which only the deferred branch of interceptConnect
    // creates. The hasRemote flag limits naming to a single attempt. The name is the response's
    // resource URL path, and it is also used as the URL string when full URLs are reported.
    void onCompleted(RequestAccessor accessor, HttpRequestProbe.RequestPayload pl, Object reactorResponse) {
        try {
            ReactorNettyConnectProbe.RemoteNamedPayload remotePayload = (ReactorNettyConnectProbe.RemoteNamedPayload) pl;
            if (!remotePayload.hasRemote) {
                String name = accessor.getResourceUrlPath(reactorResponse);
                if (name != null) {
                    String description = this.tracker.resolveRequestName(this.currentContext(), false, name);
                    String urlString = null;
                    if (this.tracker.isFullUrlReported()) {
                        urlString = name;
                    }

                    remotePayload.applyRemoteName(this.contextImpl, description, urlString);
                }
            }
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
        }

    }

    // The status code is set whenever the payload has a descriptor. Only the primary callback
    // records the event; any other callback returns false. The method returns true when there is
    // no descriptor, when the callback is primary, or when an exception is caught before the
    // result is changed.
    boolean onReceive(RequestAccessor accessor, HttpRequestProbe.RequestPayload pl, Object reactorResponse, boolean isPrimaryCallback) {
        boolean result = true;

        try {
            if (pl.getDescriptor() != null) {
                int statusCode = accessor.getStatusCode(reactorResponse);
                pl.setStatusCode(statusCode);
                if (isPrimaryCallback) {
                    tracker.recordRequestEvent((ProbeThreadManager) null, pl);
                } else {
                    result = false;
                }
            }
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
        }

        return result;
    }

    // Reports the failure only for a payload with a descriptor, and passes the tracker a null
    // thread manager.
    void onError(HttpRequestProbe.RequestPayload pl, Throwable t) {
        try {
            if (pl.getDescriptor() != null) {
                ReactorNettyConnectProbe p = this;
                ProbeThreadManager threadManager = null;
                p.tracker.reportRequestFailure(threadManager, t, pl);
            }
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
        }

    }

    // Unlike onReceive, this records the event with no descriptor check.
    public void onFinish(HttpRequestProbe.RequestPayload pl) {
        try {
            ReactorNettyConnectProbe p = this;
            ProbeThreadManager threadManager = null;
            p.tracker.recordRequestEvent(threadManager, pl);
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
        }

    }

    // Creates a fresh deferred async site now, while wrapping, and installs it only when the
    // wrapped supplier later runs. If neither recording nor remote tracking is on, or no site is
    // created, the original supplier is returned.
    public Supplier wrapDeferredSupplier(Supplier supplier) {

        if (supplier != null) {
            boolean recording = this.recording;
            boolean remoteTracking = this.isRemoteTracking();
            if (recording || remoteTracking) {
                ProbeState ctx = this.currentContext();
                AsyncSite asyncSite = ctx.threadManager.createDeferredAsyncSite(remoteTracking, recording, 32768);
                if (asyncSite != null) {
                    supplier = new ReactorNettyConnectProbe.DeferredSupplier(asyncSite, supplier);
                }
            }
        }

        return supplier;
    }

    // Same as wrapDeferredSupplier, but for a Function argument.
    public Function wrapDeferredFunction(Function function) {
        if (function != null) {
            boolean recording = this.recording;
            boolean remoteTracking = this.isRemoteTracking();
            if (recording || remoteTracking) {
                ProbeState ctx = this.currentContext();
                AsyncSite asyncSite = ctx.threadManager.createDeferredAsyncSite(remoteTracking, recording, 32768);
                if (asyncSite != null) {
                    function = new ReactorNettyConnectProbe.DeferredFunction(asyncSite, function);
                }
            }
        }

        return function;
    }

    public Supplier wrapSupplierForGet(Supplier supplier) {
        return this.wrapWithCurrentSite(supplier);
    }

    public Supplier wrapSupplierForCall(Supplier supplier) {
        return this.wrapWithCurrentSite(supplier);
    }

    // Reuses the site already set on the current thread instead of creating one. With no current
    // site, the supplier is returned unchanged.
    private Supplier wrapWithCurrentSite(Supplier supplier) {
        if (supplier != null) {
            boolean recording = this.recording;
            boolean remoteTracking = this.isRemoteTracking();
            if (recording || remoteTracking) {
                ProbeState ctx = this.currentContext();
                AsyncSite asyncSite = ctx.asyncSite;
                if (asyncSite != null) {
                    supplier = new ReactorNettyConnectProbe.DeferredSupplier(asyncSite, supplier);
                }
            }
        }

        return supplier;
    }

    // Captures the thread's current site, as wrapWithCurrentSite does for suppliers.
    public Consumer wrapConsumer(Consumer consumer) {
        if (consumer != null) {
            boolean recording = this.recording;
            boolean remoteTracking = this.isRemoteTracking();
            if (recording || remoteTracking) {
                ProbeState ctx = this.currentContext();
                AsyncSite asyncSite = ctx.asyncSite;
                if (asyncSite != null) {
                    consumer = new ReactorNettyConnectProbe.DeferredConsumer(asyncSite, consumer);
                }
            }
        }

        return consumer;
    }

    // Payload for deferred requests, whose name is known only once the response arrives.
    public static class RemoteNamedPayload extends HttpRequestProbe.RequestPayload {
        public String remoteName;
        /**
         * Set by applyRemoteName even when the description is null, so onCompleted never retries
         * the naming.
         */
        public boolean hasRemote;

        public RemoteNamedPayload(String uriString) {
            super(uriString);
        }

        public void applyRemoteName(ProbeContext probeContext, String description, String uriString) {
            if (description != null) {
                this.setDescription(probeContext, description);
                this.remoteName = uriString;
            }

            this.hasRemote = true;
        }

        /**
         * Returns remoteName, which stays null until applyRemoteName receives a non-null
         * description, and also stays null when no URL string was given.
         */
        @Override
        public String getMethod() {
            return this.remoteName;
        }
    }

    // While the delegate runs, this sets the captured site as the thread's asyncSite, so that a
    // connect intercepted inside it finds the site.
    public static class DeferredSupplier implements Supplier {
        private final AsyncSite site;
        private final Supplier delegate;

        public DeferredSupplier(AsyncSite site, Supplier delegate) {
            this.site = site;
            this.delegate = delegate;
        }

        @Override
        public Object get() {
            ProbeState ctx = HttpRequestProbe.getThreadState();
            ctx.asyncSite = site;

            try {
                return this.delegate.get();
            } finally {
                // The site is cleared to null in finally, so it does not linger on the thread even
                // when the delegate throws.
                ctx.asyncSite = null;
            }
        }
    }

    // Same site install and clear pattern as DeferredSupplier, applied around accept.
    public static class DeferredConsumer implements Consumer {
        private final AsyncSite site;
        private final Consumer delegate;

        public DeferredConsumer(AsyncSite site, Consumer delegate) {
            this.site = site;
            this.delegate = delegate;
        }

        @Override
        public void accept(Object arg) {
            ProbeState ctx = HttpRequestProbe.getThreadState();
            ctx.asyncSite = this.site;

            try {
                this.delegate.accept(arg);
            } finally {
                ctx.asyncSite = null;
            }
        }
    }

    // Same site install and clear pattern as DeferredSupplier, applied around apply.
    public static class DeferredFunction implements Function {
        private final AsyncSite site;
        private final Function delegate;

        public DeferredFunction(AsyncSite site, Function delegate) {
            this.site = site;
            this.delegate = delegate;
        }

        @Override
        public Object apply(Object arg) {
            ProbeState ctx = HttpRequestProbe.getThreadState();
            ctx.asyncSite = site;

            try {
                return this.delegate.apply(arg);
            } finally {
                ctx.asyncSite = null;
            }
        }
    }

}
