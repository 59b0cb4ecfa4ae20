/*
 * Measures servlet, JSP and filter requests. Entry and exit hooks on service, _jspService and
 * doFilter share a per-thread RequestState, so only the outermost call of a nested chain reads the
 * URI, query string and a header by reflection and opens a payload, while inner calls only adjust
 * the depth. When the depth returns to zero, the payload is timed and recorded and the outcome is
 * classified from any throwable or the status saved by recordStatus. Tracker entries are then
 * exited and a custom event is added before the state is reset. setConfiguration fills the static
 * settings read by DefaultUrlResolver and filterQuery.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.BaseInterceptorProbe;
import com.zendeno.agent.probe.Probe2;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeKind;
import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.agent.probe.intercept.InterceptorContextImpl;
import com.zendeno.agent.probe.mode.ProbeMode;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.MethodRef;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.Script;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.StringTokenizer;

public class ServletProbe extends BaseInterceptorProbe
{
    public static final String DO_FILTER_METHOD = "doFilter";
    public static final String DO_FILTER_DESC = "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V";

    public static final String SERVICE_METHOD = "service";
    public static final String SERVICE_DESC = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";

    public static final String JSP_SERVICE_METHOD = "_jspService";
    public static final String JSP_SERVICE_DESC = SERVICE_DESC;
    
    private static final String SEND_ERROR_METHOD = "sendError";
    private static final String SET_STATUS_METHOD = "setStatus";

    private static final int OK_STATUS = 200;

    /**
     * Both constructors set this again; the UrlResolver constructor puts a caller-supplied
     * resolver in place of DefaultUrlResolver.
     */
    private UrlResolver urlResolver = new DefaultUrlResolver(this);
    
    /**
     * Built from the first request object whose class yields all four methods, then used by every
     * thread; while it is null, url stays null and no payload is created.
     */
    private ServletMethodHandles servletMethods;

    /**
     * Static, so shared by all ServletProbe instances; holds the name= prefixes from
     * parseRetainedParams and is empty until configured.
     */
    private static String[] retainedPrefixes = new String[0];

    /**
     * Runtime class names whose calls are skipped entirely on entry and exit; names are matched
     * exactly, so subclasses are not covered.
     */
    private HashSet ignoredClasses = new HashSet();

    /**
     * Holds one RequestState per thread through ProbeStateThreadLocal, so concurrent requests
     * never share depth, status or payload.
     */
    private ThreadLocal requestState;

    /**
     * Static URL-splitting switch read by DefaultUrlResolver; forced to false when the tracking
     * mode is DISABLED.
     */
    static boolean trackUrl = false;

    /**
     * When true, the unfiltered URI with its query string becomes the event text at exit.
     */
    private static boolean fullQuery = false;

    /**
     * Result codes double as custom event types: getMetaData's type name array is indexed by these
     * values 0 to 3, so the two must stay in step.
     */
    private static final int RESULT_OK = 0;

    private static final int RESULT_ERROR = 1;

    private static final int RESULT_EXCEPTION = 2;

    private static final int RESULT_NOT_FOUND = 3;
    /**
     * Copied from ServletProbeConfig; DefaultUrlResolver uses the script only when resolution is
     * 3, and filterQuery filters only when it is 2.
     */
    Script resolverScript;
    int resolution;

    public ServletProbe()
    {
        requestState = new ProbeStateThreadLocal(this);
        urlResolver = new DefaultUrlResolver(this);
        this.addDefaultIgnores();
    }


    /**
     * The Catalina default servlet is ignored by its exact class name.
     */
    private void addDefaultIgnores()
    {
        ignoredClasses.add("org.apache.catalina.servlets.DefaultServlet");
    }

    public ServletProbe(UrlResolver urlResolver)
    {
        requestState = new ProbeStateThreadLocal(this);
        this.urlResolver = urlResolver;
        this.addDefaultIgnores();
    }

    public InterceptionMethod[] getInterceptionMethods() 
    {
        // The status-tagged definitions hook sendError and setStatus on HttpServletResponse and
        // capture parameter 0, the int status. The service-tagged ones name only a method and
        // descriptor and capture parameter 0, the request.
        int flags = 6160;
        int serviceFlags = 8194;
        return (new InterceptionMethod[]{(new InterceptionDefinition("javax/servlet/http/HttpServletResponse", "sendError", "(ILjava/lang/String;)V", flags)).setEnterParameterIndices(new int[]{0}).setTag("status"), (new InterceptionDefinition("javax/servlet/http/HttpServletResponse", "sendError", "(I)V", flags)).setEnterParameterIndices(new int[]{0}).setTag("status"), (new InterceptionDefinition("javax/servlet/http/HttpServletResponse", "setStatus", "(I)V", flags)).setEnterParameterIndices(new int[]{0}).setTag("status"), (new InterceptionDefinition("javax/servlet/http/HttpServletResponse", "setStatus", "(ILjava/lang/String;)V", flags)).setEnterParameterIndices(new int[]{0}).setTag("status"), (new InterceptionDefinition("service", "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V", serviceFlags)).setTag("service").setEnterParameterIndices(new int[]{0}), (new InterceptionDefinition("_jspService", "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V", serviceFlags)).setTag("service").setEnterParameterIndices(new int[]{0}), (new InterceptionDefinition("doFilter", "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V", serviceFlags)).setTag("service").setEnterParameterIndices(new int[]{0})});
    }
    
    /**
     * Stores a response status on the current thread's request, but only while recording and
     * inside a request that owns a payload; any other status is dropped.
     */
    public void recordStatus( Class realClass, Object instance, int status )
    {
        if(this.contextImpl.isRecording())
        {
            RequestState state = (RequestState)this.requestState.get();
            if (state.depth > 0 && state.payload != null) 
            {
                state.statusCode = status;
            }
        }
    }

    @Override
    public ProbeMetaData getMetaData() 
    {
        // Completed counts RESULT_OK, Errors counts both RESULT_ERROR and RESULT_EXCEPTION, and
        // the average duration spans all four results.
        MetaDataImpl mdi = (MetaDataImpl) ProbeMetaData.create("Servlet/JSP").payload(true).events(true).telemetry(true);
        mdi.startTelemetryGroup("Page Impressions", true);
        mdi.addCountTelemetry("Completed", new int[] { RESULT_OK }, "pi", true);
        mdi.addCountTelemetry("Errors", new int[] { RESULT_ERROR, RESULT_EXCEPTION }, "pe", true);
        mdi.addCountTelemetry("Not Found", new int[] { RESULT_NOT_FOUND }, "pn", true);
        mdi.startTelemetryGroup("Average Request Duration");
        mdi.addAverageDurationTelemetry("Average Request Duration", new int[] { RESULT_OK, RESULT_ERROR, RESULT_EXCEPTION, RESULT_NOT_FOUND }, "rd", true);
        mdi.customTypeNames(new String[] { "Completed", "Error", "Exception", "Not Found" });
        return mdi;
    }

    /**
     * Entry hook: instance is the object whose method runs, and auxObject is the captured request
     * argument, which may be null.
     */
    public void beforeInvocation(Class realClass, Object instance, Object auxObject) 
    {
        if (instance == null) 
        {
            return;
        }
        Class clazz = instance.getClass();

        if (this.ignoredClasses.contains(clazz.getName())) 
        {
            return;
        }
        
        // Handles are resolved only once; an incomplete lookup is tried again on the next call
        // with whatever request class arrives then.
        if ((servletMethods == null) && (auxObject != null)) 
        {
            ServletMethodHandles smh = new ServletMethodHandles(auxObject.getClass());
            if (smh.isComplete())
            {
                servletMethods = smh;
            }
        }

        // Only kinds 1, 2 and 5 take part in request tracking; any other kind returns without
        // touching state.
        int kind = classifyInterception(this.contextImpl, instance.getClass(), auxObject);
        if (kind == 1 || kind == 2 || kind == 5) 
        {
            try 
            {
                RequestState state = (RequestState)this.requestState.get();
                // Depth rises on every tracked entry, including nested filter-to-servlet calls,
                // and finishRequest lowers it, so entries and exits must stay paired.
                state.depth += 1;
                boolean tracking = this.isTracking();
                // URL splitting alone also counts as recording, so the resolver runs and may open
                // a URL interception even when no payload is built.
                boolean recording = ((trackUrl) || (this.contextImpl.isRecording()));
                String url = null, queryString = null;
                MethodRef mr = null;
                // Only the outermost servlet/filter call of a request is recorded
                if (state.depth == 1) 
                {
                    if ((tracking) || (recording))
                    {
                        try 
                        {
                            if (servletMethods != null) 
                            {
                                // Any failure in these reflective calls is swallowed and leaves
                                // url null, so neither a payload nor a URL interception is created
                                // for this request.
                                url = (String)servletMethods.getRequestURIMethod.invoke(auxObject, OBJECTS_NO_PARAMETERS);
                                queryString = (String)servletMethods.getQueryStringMethod.invoke(auxObject, OBJECTS_NO_PARAMETERS);
                                // When present, this header's value is parsed into a MethodRef,
                                // which is entered in the interception tracker below when
                                // tracking.
                                String header = (String)servletMethods.getHeaderMethod.invoke(auxObject, new Object[] { "X-ejt-ws-cs" });
                                if (header != null)
                                {
                                    mr = MethodRef.parse(header);
                                }
                            }
                        }
                        catch (Throwable t) {}

                    }

                    if ((url != null) && (recording)) 
                    {
                        RequestPayloadInfo payload = null;
                        if (this.contextImpl.isRecording()) 
                        {
                            // The description keeps the raw URI plus the full query, independent
                            // of the resolver; for example, /shop with a=1&b=2 gives
                            // /shop?a=1&b=2.
                            state.description = (url + prefixQuery(queryString));
                            payload = new RequestPayloadInfo(null);
                            state.payload = payload;
                            ProbeHandler.fillTimingAndId(this.contextImpl, payload);
                        }

                        // May set state.urlInterception; the result, or the raw URI when it is
                        // null, becomes the payload description.
                        String resolvedUrl = this.urlResolver.resolveUrl(this.contextImpl, url, queryString, state);

                        if (payload != null) 
                        {
                            payload.setDescription(this.contextImpl, resolvedUrl != null ? resolvedUrl : url);
                        }

                    }

                    if ((mr != null) && (tracking)) 
                    {
                        // The returned id is kept so that finishRequest can exit the same tracker
                        // entry.
                        state.interception = this.contextImpl.getProbeBase().getInterceptionTracker().enterInterceptionMethod(mr);
                    }
                }

                // errorCount counts open kind-2 calls on this thread at any depth; while it is
                // above zero, classifyInterception does not register servlet paths.
                if (kind == 2) 
                {
                    state.errorCount += 1;
                }
            }
            catch (Exception ex) 
            {
                ex.printStackTrace();
            }

        }

    }

    /**
     * Reads the kind for a class from the ProbeKind cache, and on a miss determines and caches it,
     * so determineKind runs once per class per ProbeKind. On that first miss, a kind-2 class seen
     * with a request object, while no kind-2 call is open, also gets its servlet path registered.
     * finishRequest passes null, so registration only happens on entry.
     */
    private int classifyInterception(InterceptorContextImpl contextImpl, Class realClass, Object instance) 
    {
        ProbeKind pk = contextImpl.getRecorderForState();
        Integer value = pk.getCachedKind(realClass);
        if (value == null) 
        {
            value = Integer.valueOf(pk.determineKind(realClass));
            pk.cacheKind(realClass, value.intValue());
            if ((instance != null) && (value.intValue() == 2)) 
            {
                RequestState state = (RequestState)this.requestState.get();
                if (state.errorCount == 0) 
                {
                    cacheServletPath(pk, realClass, instance);
                }
            }

        }

        return value.intValue();
    }

    /**
     * Invokes getServletPath on the request and registers a String result for the class; a null
     * result and any reflective failure are ignored.
     */
    private void cacheServletPath(ProbeKind pk, Class realClass, Object instance) 
    {
        if ((instance != null) && (servletMethods != null)) 
        {
            try 
            {
                Object servletPath = servletMethods.getServletPathMethod.invoke(instance, OBJECTS_NO_PARAMETERS);
                if (servletPath instanceof String) 
                {
                    pk.registerServletPath(realClass, realClass.getName(), (String)servletPath, 2);
                }

            }
            catch (Throwable t) {}

        }

    }

    public void onNormalExit(Class realClass, Object instance) 
    {
        this.finishRequest(instance, null);
    }

    /**
     * Both exit hooks share finishRequest; a throwable makes the outcome RESULT_EXCEPTION when a
     * payload exists.
     */
    public void onThrow(Throwable throwable, Class realClass, Object instance) 
    {
        this.finishRequest(instance, throwable);
    }

    private void finishRequest(Object instance, Throwable throwable)
    {
        if (instance == null) 
        {
            return;
        }
        
        Class clazz = instance.getClass();

        if (this.ignoredClasses.contains(clazz.getName())) 
        {
            return;
        }

        // Passes a null request, so this reads the kind cached on entry and never registers a
        // servlet path.
        int kind = classifyInterception(this.contextImpl, clazz, null);
        if (kind == 1 || kind == 2 || kind == 5) 
        {
            RequestState state = (RequestState)this.requestState.get();
            int result;
            // An exit with depth already at zero skips all recording and only reaches the
            // errorCount step below.
            if (state.depth > 0) 
            {
                state.depth -= 1;

                // Only the exit that brings depth back to zero finishes the request. For example,
                // doFilter at depth 1 calls service at depth 2; the service exit leaves depth 1
                // and records nothing, and the doFilter exit reaches 0 and emits the event.
                if (state.depth == 0) 
                {
                    try 
                    {
                        // result stays RESULT_OK when there is no payload, or when there is no
                        // throwable and the status is below 400.
                        result = 0;
                        String logMessage = null;
                        Object throwParameters = null;
                        if (state.payload != null) 
                        {
                            state.payload.calculateTime(this.contextImpl);
                            this.contextImpl.recordPayload(state.payload);

                            // With fullQuery, the raw URI and query from entry replace the
                            // payload's resolved description in the event text.
                            if ((fullQuery) && (state.description != null)) 
                            {
                                logMessage = state.description;
                            }

                            if (throwable != null) 
                            {
                                if (logMessage == null) 
                                {
                                    logMessage = state.payload.getDescription();
                                }
                                // One level of cause is unwrapped, so a wrapper exception reports
                                // its direct cause; deeper causes are not followed.
                                Throwable causeTemp = throwable.getCause();
                                if (causeTemp != null) 
                                {
                                    throwable = causeTemp;
                                }

                                throwParameters = throwable;
                                // toString on the throwable can itself throw, and the class name
                                // is the fallback; for example, /cart with an
                                // IllegalStateException gives /cart (Throwable:
                                // java.lang.IllegalStateException: msg).
                                try 
                                {
                                    logMessage = logMessage + " (Throwable: " + throwable.toString() + ")";
                                }
                                catch (Throwable t) 
                                {
                                    logMessage = logMessage + " (Throwable: " + throwable.getClass().getName() + ")";
                                }
                                result = RESULT_EXCEPTION;
                            }
                            else if (state.statusCode == 404) 
                            {
                                // A 404 is checked before the 400-and-up branch, so it counts as
                                // Not Found and gets no status suffix in the message.
                                throwParameters = Integer.valueOf(state.statusCode);
                                result = RESULT_NOT_FOUND;
                            }
                            else if (state.statusCode >= 400)
                            {
                                // Any other status of 400 or more gives RESULT_ERROR; for example,
                                // 500 on /cart gives the text /cart (Status 500).
                                throwParameters = Integer.valueOf(state.statusCode);
                                if (logMessage == null) 
                                {
                                    logMessage = state.payload.getDescription();
                                }
                                logMessage = logMessage + " (Status " + state.statusCode + ")";
                                result = RESULT_ERROR;
                            }

                        }

                        // Tracker entries opened on entry are exited with the throwable or status
                        // as the parameter, or with null for a normal result.
                        if (state.interception != 0L) 
                        {
                            this.contextImpl.getProbeBase().getInterceptionTracker().exitInterceptionMethod(state.interception, throwParameters);
                        }

                        // When exiting the URL interception returns false, the reported result
                        // goes back to RESULT_OK.
                        if ((state.urlInterception != 0L) && 
                                (!this.contextImpl.getProbeBase().getInterceptionTracker().exitInterceptionMethod(state.urlInterception, throwParameters))) 
                        {
                            result = RESULT_OK;
                        }

                        if (state.payload != null) 
                        {
                            // The event type is the result code, matching the custom type names in
                            // getMetaData.
                            BaseProbeEvent ce = (BaseProbeEvent)this.contextImpl.createCustomEvent(state.payload, result, null);
                            if (logMessage != null) 
                            {
                                ce.setDescriptor(this.contextImpl, logMessage);
                            }

                            this.contextImpl.addEvent(ce);
                        }

                    }
                    finally 
                    {
                        // Runs even if recording throws, so the thread's next request starts with
                        // status 200, no payload and no tracker ids; depth is already zero here.
                        state.reset();
                    }
                }
            }

            // Balances the increment made on a kind-2 entry; the check for zero stops an unmatched
            // exit from making the count negative.
            if ((kind == 2) && 
                    (state.errorCount > 0))
            {
                state.errorCount -= 1;
            }
        }
    }

    // Keeps only the query parameters that are configured as retained
    final String filterQuery(String queryString)
    {
        // Filters only in resolution 2 with at least one retained prefix; in every other case the
        // query is dropped and an empty string is returned. For example, prefixes id= and page=
        // with id=5&x=1&page=2 give ?id=5&page=2.
        if ((queryString != null) && (retainedPrefixes.length != 0) && (this.resolution == 2)) 
        {
            StringTokenizer st = new StringTokenizer(queryString, "&");
            StringBuilder builder = new StringBuilder();

            while (st.hasMoreTokens()) 
            {
                String token = st.nextToken();
                // The first matching prefix adds the token and break stops the search, so a token
                // matching several prefixes is added only once.
                for (String prefix : retainedPrefixes) 
                {
                    if (token.startsWith(prefix)) 
                    {
                        if (builder.length() > 0) 
                        {
                            builder.append('&');
                        }
                        builder.append(token);
                        break;
                    }
                }

            }

            String string = builder.toString();
            // When no parameter is kept, nothing is appended, not even a bare question mark.
            if (string.length() == 0)
            {
                return "";
            }
            return "?" + string;
        }
        return "";
    }

    /**
     * Adds a leading question mark, or returns an empty string for null or blank input; for
     * example, a=1 gives ?a=1.
     */
    private static String prefixQuery(String queryString) 
    {
        if ((queryString == null) || (queryString.trim().length() == 0)) 
        {
            return "";
        }
        return "?" + queryString;
    }

    @Override
    public void setConfiguration(Probe2 config, ProbeMode tracking, boolean awaring) 
    {
        super.setConfiguration(config, tracking, awaring);
        // Settings apply only for a ServletProbeConfig; trackUrl, fullQuery and the prefixes are
        // static, so the last configured probe sets them for all instances.
        if ((config instanceof ServletProbeConfig)) 
        {
            ServletProbeConfig spc = (ServletProbeConfig)config;
            trackUrl = spc.isUrlSplitting();
            fullQuery = spc.isFullQuery();
            
            this.resolverScript = spc.getRequestResolver();
            this.resolution = spc.getResolution();
            parseRetainedParams(spc.getRetainedParameters());
        }
        // A DISABLED tracking mode turns URL splitting off, whatever the configuration says.
        if (tracking == ProbeMode.DISABLED)
        {
            trackUrl = false;
        }
    }

    /**
     * Splits the comma-separated names into trimmed name= prefixes, so ' id , page' gives id= and
     * page=. A null list keeps the current prefixes, and an empty string yields none. The previous
     * array is returned.
     */
    private static String[] parseRetainedParams(String retainedParameters) 
    {
        String[] oldRetainedPrefixes = retainedPrefixes;
        if (retainedParameters != null) 
        {
            StringTokenizer st = new StringTokenizer(retainedParameters, ",");

            ArrayList list = new ArrayList();
            while (st.hasMoreTokens()) 
            {
                list.add(st.nextToken().trim() + "=");
            }

            retainedPrefixes = (String[])list.toArray(new String[list.size()]);
        }
        return oldRetainedPrefixes;
    }
}
