/*
 * Times incoming HTTP requests on each thread and records them as payload segments, telemetry and
 * events. An interception hook calls onEnter, or an outside caller calls enter, which bumps a
 * per-thread depth counter. Only the outermost call (depth 1) reads the URI and tracking header
 * and opens nested interception methods for script names, JavaScript tags and remote call sites.
 * The matching finishRequest, reached through finish or finishWithError, unwinds those methods
 * once depth drops back to 0. It then classifies the outcome as normal, error status, exception or
 * not found, and resets the thread's RequestState. Static configuration such as script names,
 * script mode and the enabled and active flags is set in setConfiguration and shared by all
 * instances, and every lifecycle call is also forwarded to a ServletDelegate.
 */
package com.zendeno.agent.probe.servlet.request;

import com.zendeno.agent.probe.servlet.SplitResolution;
import com.zendeno.agent.DefaultScriptContext;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.SplitDispatcher;
import com.zendeno.agent.session.ClassInstantiator;
import com.zendeno.agent.probe.AbstractProbeRegistry;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.event.PayloadProbeEvent;
import com.zendeno.agent.probe.recording.ProbeContext;
import com.zendeno.agent.probe.recording.ProbeRecorder;
import com.zendeno.agent.probe.servlet.delegate.ServletDelegate;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.probe.structures.RemoteCallSite;
import com.zendeno.agent.probe.define.ToggleState;
import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.LoaderContextType;
import it.unimi.dsi.fastutil.longs.LongStack;
import com.zendeno.api.agent.HttpRequest;

import java.util.Arrays;

public class ServletProbe extends ServletProbeBase {
    /**
     * Boolean.getBoolean is true only when the system property holds "true" (in any case); it
     * turns on stack traces for failing naming scripts.
     */
    public static final boolean DEBUG_SPLITTING = Boolean.getBoolean("zendeno.debugSplitting");
    /**
     * A tracking header that starts with this prefix marks a JavaScript-originated request and is
     * not parsed as a remote call site.
     */
    public static final String JAVASCRIPT_TAG_PREFIX = "J1:";
    public static final String PAGE_IMPRESSIONS_GROUP = "Page Impressions";
    public static final String COMPLETED_TYPE = "Completed";
    public static final String NOT_FOUND_TYPE = "Not Found";

    public static final String AVERAGE_DURATION_NAME = "Average Request Duration";

    /**
     * The lambda ignores both names and only rewrites the class bytes, since
     * JakartaClassTransformer derives the new name from the class itself.
     */
    private static final ClassInstantiator.ClassTransformer TRANSFORMER = (originalName, renamedName, replacement) -> JakartaClassTransformer.transform(replacement);
    public static String[] scriptNames;
    /**
     * Parallel to scriptNames: in SCRIPT_SERVLET mode these are the suffixed names of the
     * jakarta-rewritten copies, otherwise they are the same array.
     */
    private static String[] jakartaScriptNames;
    public static SplitResolution scriptMode = SplitResolution.PATH;

    /**
     * Set from configuration; active can only become true while enabled is true (see setActive and
     * setConfiguration).
     */
    static boolean enabled = false;
    public static boolean active = false;
    public static boolean includeQuery = false;

    /**
     * Result kinds double as telemetry indices in getMetaData, so their values must stay in step
     * with the order given to customTypeNames.
     */
    public static final int RESULT_NORMAL = 0;
    public static final int RESULT_ERROR_STATUS = 1;
    static final int RESULT_EXCEPTION = 2;
    public static final int RESULT_NOT_FOUND = 3;

    /**
     * Instance initializers run after the super constructor, so headerName already holds whatever
     * the base constructor set.
     */
    private final ServletDelegate delegate = new ServletDelegate(headerName);

    public ServletProbe() {
        super("x-ejt-ws-cs", true);
    }

    public ServletDelegate getDelegate() {
        return delegate;
    }

    @Override
    public ProbeMetaData getMetaData() {
        ProbeMetaData metaData = ProbeMetaData.create("Servlet/JSP")
                .payload(true)
                .events(true)
                .telemetry(true);
        // Completed counts kind 0, Errors counts kinds 1 and 2 together, Not Found counts kind 3,
        // and the average duration below covers all four.
        metaData.startTelemetryGroup(PAGE_IMPRESSIONS_GROUP, true, false);
        metaData.addCountTelemetry(COMPLETED_TYPE, new int[]{RESULT_NORMAL}, "pi", true);
        metaData.addCountTelemetry("Errors", new int[]{RESULT_ERROR_STATUS, RESULT_EXCEPTION}, "pe", true);
        metaData.addCountTelemetry(NOT_FOUND_TYPE, new int[]{RESULT_NOT_FOUND}, "pn", true);
        metaData.startTelemetryGroup(AVERAGE_DURATION_NAME);
        metaData.addAverageDurationTelemetry(AVERAGE_DURATION_NAME, new int[]{RESULT_NORMAL, RESULT_ERROR_STATUS, RESULT_EXCEPTION, RESULT_NOT_FOUND}, "rd", true);
        metaData.customTypeNames(COMPLETED_TYPE, "Error", "Exception", NOT_FOUND_TYPE);
        return metaData;
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        // Adds a Jetty Handler.handle interception to the base ones; argument 0, the Jetty
        // Request, is passed to the callback.
        return combine(super.getInterceptionMethods(), new InterceptionDefinition[]{
                new InterceptionDefinition("org.eclipse.jetty.server.Handler|-org.eclipse.jetty.", "handle", "(Lorg/eclipse/jetty/server/Request;Lorg/eclipse/jetty/server/Response;Lorg/eclipse/jetty/util/Callback;)Z", 68720009234L)
                        .callback("jetty").arguments(new int[] { 0 }).setScope(LoaderContextType.JETTY_HANDLER)
        });
    }

    @Override
    protected boolean shouldTrackRequests() {
        return true;
    }

    @Override
    protected boolean isJavaScriptOnly() {
        return false;
    }

    @Override
    protected void onEnter(AbstractRequestAccessor requestAccessor, Object handler, Object request) {
        RequestState state = getRequestState();
        // Without a handler the kind is RESULT_NORMAL, which falls outside the switch below, so
        // nothing is tracked.
        int kind = handler == null ? RESULT_NORMAL : classifyResult(requestAccessor, state, contextImpl, handler.getClass(), request);
        state.setKind(kind);
        switch(kind) {
            case RESULT_ERROR_STATUS:
            case RESULT_EXCEPTION:
            // Only kinds 1, 2 and 5 get here; kinds 0 and 3 leave the request untracked, and
            // finishRequest skips them in the same way.
            case 5:
                try
                {
                    state.depth++;
                    boolean rtActive = isRemoteTracking();
                    boolean active = ServletProbe.active || contextImpl.isEnabled();
                    // Nested dispatches on the same thread only raise depth; the request is
                    // tracked once, at the outermost level.
                    if (state.depth == 1 && (rtActive || active))
                    {
                        Class handlerClass = handler.getClass();
                        // An ignored handler class sets skipped, so finishRequest still unwinds
                        // depth but records nothing.
                        if (ignoredClassNames.contains(handlerClass.getName()))
                        {
                            state.skipped = true;
                        }
                        else
                        {
                            trackRequest(requestAccessor, request, active, rtActive, state, true);
                        }
                    }
                    if (kind == RESULT_EXCEPTION)
                    {
                        // errorCount is checked in classifyResult, so error names are only stored
                        // while no exception-kind request is open on this thread.
                        ++state.errorCount;
                    }
                }
                catch (Throwable t)
                {
                    try
                    {
                        handleThrowable(t);
                    }
                    catch (Throwable tt)
                    {
                        tt.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Reads the URI and tracking header, then opens a payload segment and the nested interception
     * methods; each id or pushed entry is stored in state so finishRequest can close it. The track
     * flag is passed on to every interception method it enters.
     */
    private void trackRequest(RequestAccessor requestAccessor, Object request, boolean active, boolean rtActive, RequestState state, boolean track) {
        String uri = null;
        RemoteCallSite remoteCallSite = null;
        String javaScriptTag = null;
        try
        {
            uri = requestAccessor.getRequestUri(request);
            String header = requestAccessor.getHeader(request, headerName);
            if (header != null)
            {
                if (header.startsWith(JAVASCRIPT_TAG_PREFIX))
                {
                    javaScriptTag = header;
                }
                else
                {
                    remoteCallSite = RemoteCallSite.parse(header);
                }
            }
        }
        catch (Throwable ignored)
        {
        }

        if (uri != null && active)
        {
            RequestSegment segment = null;
            // A segment exists only when the recording context is enabled; with
            // ServletProbe.active alone, script methods are entered but no payload is recorded.
            if (contextImpl.isEnabled())
            {
                if (includeQuery)
                {
                    String queryString = requestAccessor.getQueryString(request);
                    // With includeQuery, "/cart" and query "id=3" give the description
                    // "/cart?id=3", which finishRequest prefers as the event name.
                    state.description = uri + withQueryPrefix(queryString);
                }
                segment = new RequestSegment(null);
                state.segment = segment;
                ProbeHandler.fillTimingAndId(contextImpl, segment);
            }
            String scriptName = resolveScriptNames(requestAccessor, uri, request, state, track);
            if (segment != null)
            {
                // Falls back to the raw URI when no script produced a name.
                segment.setDescription(contextImpl, scriptName != null ? scriptName : uri);
            }
        }
        if (javaScriptTag != null && SplitDispatcher.enabled)
        {
            long mid = ProbeHandler.getJavaScriptMethodId(javaScriptTag);
            ((ZendeNoThreadManager)state.threadManager).enterSpecialMethod(mid, RESULT_NORMAL, track, true);
            state.javaScriptId = mid;
        }
        if (remoteCallSite != null && rtActive)
        {
            state.interceptionId = state.threadManager.enterInterceptionMethod(
                    remoteCallSite, 4, true, track);
        }
    }

    /**
     * Null or blank input gives "", so "a=1" becomes "?a=1" and "  " adds nothing.
     */
    private static String withQueryPrefix(String queryString) {
        if (queryString == null || queryString.trim().isEmpty())
        {
            return "";
        }
        return "?" + queryString;
    }

    @Override
    protected void finishRequest(Throwable t, boolean normal)
    {
        RequestState state = getRequestState();
        int kind = state.getKind();
        // Must match the cases in onEnter; enter sets RESULT_ERROR_STATUS so that its requests are
        // unwound here.
        switch(kind) {
            case RESULT_ERROR_STATUS:
            case RESULT_EXCEPTION:
            case 5:
                // The depth > 0 guard keeps an unmatched finish from driving depth negative.
                if (state.depth > 0) {
                    --state.depth;
                    if (state.depth == 0) {
                        try {
                            if (!state.skipped) {
                                int status = RESULT_NORMAL;
                                String name = null;
                                Object arg1 = null;
                                if (state.segment != null) {
                                    state.segment.calculateTime(contextImpl);
                                    contextImpl.recordPayload(state.threadManager, state.segment);
                                    if (state.description != null) {
                                        name = state.description;
                                    }
                                    // A throwable takes precedence over any status code; one level
                                    // of cause is unwrapped, so a wrapper exception reports its
                                    // cause.
                                    if (t != null) {
                                        if (name == null) {
                                            name = state.segment.getDescription();
                                        }
                                        if (t.getCause() != null) {
                                            t = t.getCause();
                                        }
                                        arg1 = t;
                                        try {
                                            name += " (Throwable: " + t.toString() + ")";
                                        } catch (Throwable th ) {
                                            // toString itself can throw, so the class name is the
                                            // fallback suffix.
                                            name += " (Throwable: " + t.getClass().getName() + ")";
                                        }
                                        status = RESULT_EXCEPTION;
                                    } else if (state.statusCode == 404) {
                                        arg1 = state.statusCode;
                                        status = RESULT_NOT_FOUND;
                                    } else if (state.statusCode >= 400) {
                                        arg1 = state.statusCode;
                                        if (name == null) {
                                            name = state.segment.getDescription();
                                        }
                                        // For example, status 500 with no description and segment
                                        // "/shop" gives "/shop (Status 500)".
                                        name += " (Status " + state.statusCode + ")";
                                        status = RESULT_ERROR_STATUS;
                                    }
                                }
                                // Exits run in reverse of entry order: the remote call site, then
                                // the JavaScript method, then the script methods on callStack.
                                if (state.interceptionId != 0L) {
                                    state.threadManager.exitInterceptionMethod(state.interceptionId, arg1, normal);
                                }
                                if (state.javaScriptId != 0L) {
                                    state.threadManager.exitInterceptionMethod(state.javaScriptId, arg1, normal);
                                }
                                LongStack callStack = state.callStack;
                                while (!callStack.isEmpty()) {
                                    // The stack is popped until empty; any exit that returns false
                                    // turns the recorded status back to RESULT_NORMAL.
                                    if (!state.threadManager.exitInterceptionMethod(callStack.popLong(), arg1, normal)) {
                                        status = RESULT_NORMAL;
                                    }
                                }
                                if (state.segment != null) {
                                    PayloadProbeEvent evt = contextImpl.recordInfoEvent(state.threadManager, state.segment, status, null);
                                    if (name != null) {
                                        evt.recordValue(contextImpl, name);
                                    }
                                    contextImpl.attach(state.threadManager, evt);
                                }
                            }
                        } finally {
                            // The finally block resets state even if recording throws, so the next
                            // request on this thread starts clean.
                            state.reset();
                        }
                    }
                }
                // Done outside the depth check, so it undoes the increment made in onEnter for
                // every exception-kind call, nested ones included.
                if (kind == RESULT_EXCEPTION && state.errorCount > 0) {
                    --state.errorCount;
                }
                break;
        }
    }

    /**
     * Computes a handler class's kind once and caches it in the recorder's registry; later calls
     * return the cached kind.
     */
    private int classifyResult(AbstractRequestAccessor accessor, RequestState state, ProbeContext contextImpl, Class handlerClass, Object request)
    {
        AbstractProbeRegistry events = contextImpl.getRecorderEvents();
        Integer classId = events.lookup(handlerClass);
        if (classId == null)
        {
            int kind = events.computeId(accessor.isJakarta(), handlerClass);
            events.store(handlerClass, kind);
            // The error name is only recorded the first time a class is classified, and not while
            // another exception-kind request is open.
            if (request != null && kind == RESULT_EXCEPTION && state.errorCount == 0)
            {
                recordErrorName(accessor, events, handlerClass, request);
            }
            return kind;
        }
        else
        {
            return classId;
        }
    }

    private void recordErrorName(AbstractRequestAccessor accessor, AbstractProbeRegistry events, Class handlerClass, Object request)
    {
        if (request != null)
        {
            try
            {
                // A failing or null description stores nothing, and exceptions are swallowed so
                // that classification still returns its kind.
                String description = accessor.getRequestDescription(request);
                if (description != null)
                {
                    events.storeName(handlerClass, description, RESULT_EXCEPTION);
                }
            }
            catch (Throwable t)
            {
            }
        }
    }

    /**
     * Enters one interception method per resolved name and returns the name used for the segment:
     * the URI for path mode, when scripts cannot run, or when every script throws; otherwise the
     * script output. The caller's track flag arrives here as active.
     */
    private String resolveScriptNames(RequestAccessor requestAccessor, String uri, Object request, RequestState state, boolean active) {
        String scriptName = null;
        try
        {
            // Reads the static array once, so a concurrent reconfiguration can't change it partway
            // through the loop.
            String[] scriptNames = ServletProbe.scriptNames;
            // Since && binds tighter than ||, this is: PATH mode, or SCRIPT_SERVLET mode without a
            // servlet API, or no script names configured.
            if (scriptMode == SplitResolution.PATH || scriptMode == SplitResolution.SCRIPT_SERVLET && !requestAccessor.isServletAvailable() || scriptNames == null || scriptNames.length == 0)
            {
                enterScriptMethod(uri, 1, state, active);
                scriptName = uri;
            }
            else
            {
                RequestResolverScript[] scripts = selectScripts(requestAccessor, request);
                if (scripts == null)
                {
                    enterScriptMethod(uri, 1, state, active);
                    scriptName = uri;
                }
                else
                {
                    boolean found = false;
                    StringBuilder builder = null;
                    for (int i = 0; i < scripts.length; ++i)
                    {
                        try
                        {
                            // found is set as soon as a script returns without throwing, even if
                            // it returns null.
                            String name = scripts[i].getName(DefaultScriptContext.getInstance(), state.buildScriptArgs(requestAccessor, request, uri, scriptMode));
                            found = true;
                            if (name != null)
                            {
                                // Each script gets its own index, 20 + i, so the first script uses
                                // 20 and the second 21.
                                enterScriptMethod(name, 20 + i, state, active);
                                // With several scripts their names are joined by tabs, so "A" and
                                // "B" give "A\tB"; a single script's name is used as it is.
                                if (scripts.length > 1)
                                {
                                    if (builder == null)
                                    {
                                        builder = new StringBuilder(name);
                                    }
                                    else
                                    {
                                        builder.append('\t').append(name);
                                    }
                                }
                                else
                                {
                                    scriptName = name;
                                }
                            }
                        }
                        catch (Throwable t)
                        {
                            if (DEBUG_SPLITTING)
                            {
                                t.printStackTrace();
                            }
                        }
                    }
                    if (builder != null)
                    {
                        scriptName = builder.toString();
                    }
                    else if (!found && scripts.length > 0)
                    {
                        enterScriptMethod(uri, 1, state, active);
                        scriptName = uri;
                    }
                }
            }
        }
        catch (Throwable t)
        {
        }
        return scriptName;
    }

    private RequestResolverScript[] selectScripts(RequestAccessor requestAccessor, Object request)
    {
        // Jakarta requests use the suffixed class names made in setConfiguration, whose servlet
        // references were rewritten to the jakarta API.
        if (requestAccessor.isJakarta())
        {
            return requestAccessor.resolveScripts(jakartaScriptNames, scriptMode);
        }
        else
        {
            return requestAccessor.resolveScripts(scriptNames, scriptMode);
        }
    }

    private void enterScriptMethod(String scriptName, int scriptIndex, RequestState state, boolean active) {
        // Needs ServletProbe.active itself, not just an enabled context; each id is pushed so
        // finishRequest can exit them in reverse order.
        if (scriptName != null && ServletProbe.active) {
            long interceptionId = state.threadManager.enterInterceptionMethod("HTTP: " + scriptName, scriptIndex, true, active);
            state.callStack.push(interceptionId);
        }
    }

    /**
     * Entry point for callers outside the interception hook. It sets a kind that finishRequest
     * handles, does not check ignored handler classes, and tracks with track set to false.
     */
    public void enter(RequestAccessor requestAccessor, Object request) {
        RequestState state = getRequestState();
        state.setKind(RESULT_ERROR_STATUS);
        try
        {
            state.depth++;
            boolean rtActive = isRemoteTracking();
            boolean active = ServletProbe.active || contextImpl.isEnabled();
            if (state.depth == 1 && (rtActive || active))
            {
                trackRequest(requestAccessor, request, active, rtActive, state, false);
            }
        }
        catch (Throwable t)
        {
            try
            {
                handleThrowable(t);
            }
            catch (Throwable tt)
            {
                tt.printStackTrace();
            }
        }
    }

    public void finish(boolean fromEnter) {
        try
        {
            // fromEnter is passed on as the normal flag given to every exitInterceptionMethod
            // call.
            finishRequest(null, fromEnter);
        }
        catch (Throwable t)
        {
            try
            {
                handleThrowable(t);
            }
            catch (Throwable tt)
            {
                tt.printStackTrace();
            }
        }
    }

    public void finishWithError(Throwable t) {
        try
        {
            finishRequest(t, false);
        }
        catch (Throwable tt)
        {
            try
            {
                handleThrowable(tt);
            }
            catch (Throwable ttt)
            {
                ttt.printStackTrace();
            }
        }
    }

    /**
     * Creates one instance per name through ClassInstantiator; if any script fails, it prints the
     * names and returns null for the whole set. A null name array also gives null.
     */
    public static RequestResolverScript[] loadScripts(String[] scriptNames, ClassLoader loader)
    {
        if (scriptNames != null)
        {
            try
            {
                RequestResolverScript[] scripts = new RequestResolverScript[scriptNames.length];
                for (int i = 0; i < scriptNames.length; ++i)
                {
                    scripts[i] = (RequestResolverScript)ClassInstantiator.instantiateScript(scriptNames[i], loader);
                }
                return scripts;
            }
            catch (Throwable e)
            {
                System.err.println("ZendeNo> Could not load scripts " + Arrays.toString(scriptNames));
                e.printStackTrace();
            }
        }
        return null;
    }

    public static void setActive(boolean active) {
        // Switching off is always allowed, but switching on only works while the configuration has
        // the probe enabled.
        if (enabled || !active)
        {
            ServletProbe.active = active;
        }
    }

    @Override
    public void setConfiguration(ProbeConfiguration configuration, ToggleState settings, boolean initial) {
        // The base configuration is applied first; then the servlet-specific fields are read, a
        // DISABLED toggle overrides enabled, and the delegate is configured last.
        super.setConfiguration(configuration, settings, initial);
        if (configuration instanceof ServletProbeConfiguration)
        {
            ServletProbeConfiguration servletConfiguration = (ServletProbeConfiguration) configuration;
            enabled = servletConfiguration.isEnabled();
            includeQuery = servletConfiguration.isIncludeQuery();
            scriptMode = servletConfiguration.getScriptMode();
            scriptNames = servletConfiguration.getScriptNames();
            if (scriptNames != null && scriptMode == SplitResolution.SCRIPT_SERVLET)
            {
                // each script class gets a copy rewritten against the jakarta servlet API
                String[] renamedNames = new String[scriptNames.length];
                for (int i = 0; i < renamedNames.length; ++i)
                {
                    renamedNames[i] = scriptNames[i] + JakartaClassTransformer.JAKARTA_SUFFIX;
                    // Registers a rewritten copy of each script class under its suffixed name,
                    // with TRANSFORMER producing the new bytes.
                    ClassInstantiator.transformClass(scriptNames[i], renamedNames[i], TRANSFORMER);
                }
                jakartaScriptNames = renamedNames;
            }
            else
            {
                jakartaScriptNames = scriptNames;
            }
        }
        if (settings == ToggleState.DISABLED)
        {
            enabled = false;
        }
        if (!enabled)
        {
            active = false;
        }
        else
        {
            // While enabled, active follows SplitDispatcher.enabled rather than being switched on
            // outright.
            active = SplitDispatcher.enabled;
        }
        delegate.setConfiguration(configuration, settings, initial);
    }

    @Override
    public AbstractProbe tracking(boolean on, boolean[] options, int mode) {
        // Each lifecycle setter below updates the delegate before the base probe, so both always
        // see the same settings.
        delegate.tracking(on, options, mode);
        return super.tracking(on, options, mode);
    }

    @Override
    public void setRecording(boolean recording, boolean events, boolean telemetry) {
        delegate.setRecording(recording, events, telemetry);
        super.setRecording(recording, events, telemetry);
    }

    @Override
    public void setContext(ProbeContext context) {
        delegate.setContext(context);
        super.setContext(context);
    }

    @Override
    public void setRecorder(ProbeRecorder recorder) {
        delegate.setRecorder(recorder);
        super.setRecorder(recorder);
    }

    public static class ScriptConfig {
        final int mode;

        final String[] names;

        public ScriptConfig(int mode, String[] names) {
            this.mode = mode;
            this.names = names;
        }
    }

    /**
     * Exposes one request through the HttpRequest API and fetches the query string and method
     * lazily from the accessor. reset lets a single wrapper be reused for another request.
     */
    public static class RequestWrapper implements HttpRequest {
        /**
         * Compared by identity in getQueryString, so a null query from the accessor is cached as
         * null and is not fetched again.
         */
        private static final String UNKNOWN_QUERY = "__zendeno_unknown_query";

        private RequestAccessor accessor;
        private Object request;
        private String requestUri;
        private String requestString;
        private String queryString;
        private String method;

        /**
         * One reused array carries the header name to getHeaders, so one wrapper must not be used
         * from several threads at once.
         */
        private final Object[] headerBuffer = new Object[1];

        public void reset(RequestAccessor accessor, Object request, String requestUri)
        {
            this.accessor = accessor;
            this.request = request;
            this.requestUri = requestUri;
            this.requestString = null;
            // Marks the query as not yet fetched, since null is a valid answer meaning no query.
            this.queryString = UNKNOWN_QUERY;
            this.method = null;
        }

        @Override
        public String getRequestURI() {
            return requestUri;
        }

        @Override
        public String getQueryString() {
            if (queryString == UNKNOWN_QUERY)
            {
                queryString = accessor.getQueryString(request);
            }
            return queryString;
        }

        @Override
        public String getRequestString() {
            if (requestString == null)
            {
                String queryString = getQueryString();
                if (queryString == null)
                {
                    requestString = requestUri;
                }
                else
                {
                    // "/a" with "x=1" gives "/a?x=1"; an empty query string still adds the "?".
                    requestString = requestUri + "?" + queryString;
                }
            }
            return requestString;
        }

        @Override
        public String getMethod() {
            if (method == null)
            {
                method = accessor.getMethod(request);
            }
            return method;
        }

        @Override
        public String getHeader(String headerName) {
            headerBuffer[0] = headerName;
            return accessor.getHeaders(request, headerBuffer);
        }

        @Override
        public Object getRequestObject() {
            return request;
        }
    }
}
