package com.zendeno.agent.probe.servlet.request;

import com.zendeno.agent.ThreadSupportProvider;
import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.servlet.SplitResolution;
import com.zendeno.agent.util.InterceptionDefinition;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.HashSet;
import java.util.Set;

/**
 * Base of the servlet request probes: holds the name of the tracking header, the handler classes
 * that are not treated as requests, and the per-thread state of the request in progress. A request
 * is entered through onEnter and left through finishRequest.
 */
public abstract class ServletProbeBase extends AbstractProbe {
    /**
     * The HTTP header that carries a remote call site or a JavaScript tag.
     */
    protected final String headerName;

    /**
     * Handler classes (fully qualified names) whose requests are skipped.
     */
    protected final Set<String> ignoredClassNames = new HashSet<String>();

    private final ThreadLocal<RequestState> requestState =
            ThreadSupportProvider.getSupport().createThreadLocal(() -> new RequestState(this));

    protected ServletProbeBase(String headerName, boolean tracking) {
        super(tracking);
        this.headerName = headerName;
    }

    /**
     * The state of the request in progress on the current thread.
     */
    protected RequestState getRequestState() {
        return requestState.get();
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        return new InterceptionDefinition[0];
    }

    protected abstract boolean shouldTrackRequests();

    protected abstract boolean isJavaScriptOnly();

    protected abstract void onEnter(AbstractRequestAccessor requestAccessor, Object handler, Object request);

    protected abstract void finishRequest(Throwable t, boolean normal);

    /**
     * Per-thread state of a servlet request: its kind, the nesting depth, the segment being timed
     * and the interception ids that finishRequest leaves again.
     */
    public static class RequestState extends AbstractProbe.ThreadManagerHolder {
        private int kind;
        int depth;
        int errorCount;
        boolean skipped;
        String description;
        RequestSegment segment;
        long javaScriptId;
        long interceptionId;
        int statusCode;
        final LongArrayList callStack = new LongArrayList();
        private final ServletProbe.RequestWrapper requestWrapper = new ServletProbe.RequestWrapper();

        RequestState(AbstractProbe probe) {
            super(probe);
        }

        public int getKind() {
            return kind;
        }

        public void setKind(int kind) {
            this.kind = kind;
        }

        public void setStatusCode(int statusCode) {
            this.statusCode = statusCode;
        }

        /**
         * The argument a resolver script gets: the servlet request itself for servlet scripts,
         * else the request behind the HttpRequest interface.
         */
        Object buildScriptArgs(RequestAccessor requestAccessor, Object request, String uri, SplitResolution mode) {
            if (mode == SplitResolution.SCRIPT_SERVLET) {
                return request;
            }
            requestWrapper.reset(requestAccessor, request, uri);
            return requestWrapper;
        }

        /**
         * Clears what one request left, once the outermost request is finished.
         */
        void reset() {
            skipped = false;
            description = null;
            segment = null;
            javaScriptId = 0L;
            interceptionId = 0L;
            statusCode = 0;
            callStack.clear();
        }
    }
}
