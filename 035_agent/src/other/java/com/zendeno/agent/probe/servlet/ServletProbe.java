/*
 * Instruments servlet/JSP request handling. On entry it classifies the target class; for relevant
 * types at the outermost nesting level it reads the URI and a tracking header reflectively, starts
 * a RequestSpan when recording, names the request through resolver scripts or the URI, and enters
 * interception methods on the thread manager. On the matching exit at depth zero it records the
 * span and maps exceptions and status codes to one of four result types. It then exits each
 * interception method it entered, emits an event and resets the per-request state. Static flags
 * written by setConfiguration are shared by all instances and decide what is traced.
 */
package com.zendeno.agent.probe.servlet;

import com.zendeno.agent.DefaultScriptContext;
import com.zendeno.agent.AgentSettings;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.probe.ClassTypeCache;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeSettings;
import com.zendeno.agent.probe.context.ProbeContextImpl;
import com.zendeno.agent.probe.event.ProbeEventImpl;
import com.zendeno.agent.probe.mode.ProbeMode;
import com.zendeno.agent.probe.structures.InterceptionMethodInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.agent.scriptsupport.ScriptLoader;
import com.zendeno.agent.util.collections.LongIdStack;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.util.Arrays;

public class ServletProbe extends HttpProbeBase
{
    /**
     * Read from the system property zendeno.debugSplitting; it only controls whether
     * resolver-script failures print stack traces.
     */
    private static final boolean debugSplitting = Boolean.getBoolean("zendeno.debugSplitting");
    /**
     * Header values with this prefix are used as split markers; any other non-null header value is
     * parsed as an InterceptionMethodInfo.
     */
    private static final String splitMarkerPrefix = "J1:";
    private String[] scriptNames;
    /**
     * These statics are shared by all instances and written only by setConfiguration and
     * setInterceptHttp.
     */
    static ResolverMode resolverMode;
    static boolean enabled = false;
    static boolean interceptHttp = false;
    static boolean includeQuery = false;
    /**
     * Result codes passed to createEvent; their order matches the customTypeNames list in
     * getMetaData (0 Completed through 3 Not Found).
     */
    private static final int COMPLETED = 0;
    private static final int ERROR = 1;
    private static final int EXCEPTION = 2;
    private static final int NOT_FOUND = 3;

    public ServletProbe()
    {
        super("X-ejt-ws-cs", true);
    }

    @Override
    public ProbeMetaData getMetaData()
    {
        // Errors counts both ERROR and EXCEPTION; the average duration covers all four result
        // codes.
        final MetaDataImpl md = (MetaDataImpl) ProbeMetaData.create("Servlet/JSP").payload(true).events(true).telemetry(true);
        md.startTelemetryGroup("Page Impressions", true);
        md.addCountTelemetry("Completed", new int[]{COMPLETED}, "pi", true);
        md.addCountTelemetry("Errors", new int[]{ERROR, EXCEPTION}, "pe", true);
        md.addCountTelemetry("Not Found", new int[]{NOT_FOUND}, "pn", true);
        md.startTelemetryGroup("Average Request Duration");
        md.addAverageDurationTelemetry("Average Request Duration", new int[]{COMPLETED, ERROR, EXCEPTION, NOT_FOUND}, "rd", true);
        md.customTypeNames("Completed", "Error", "Exception", "Not Found");
        return md;
    }

    @Override
    protected boolean isRequestScoped()
    {
        return true;
    }

    @Override
    protected boolean requiresWrap()
    {
        return false;
    }

    @Override
    protected void onEnter(final Object that, final Object request)
    {
        final RequestState state = getRequestState();
        // Accessors are built from the first request's class and kept only if valid; they stay on
        // the request state for later calls.
        if (state.accessors == null && request != null)
        {
            final ResponseAccessors tmp = new ResponseAccessors(request.getClass());
            if (tmp.isValid())
                state.accessors = tmp;
        }
        final int type = that == null ? 0 : classifyType(state, contextImpl, that.getClass(), request);
        state.setType(type);
        // Only types 1, 2 and 5 are handled. onExit reads the stored type and applies the same
        // test, so skipped entries never touch nestingDepth.
        if (type != 1 && type != 2 && type != 5)
            return;
        try
        {
            // Every handled entry increments the depth, but only depth 1 does the work, so
            // dispatches nested inside one request are not traced again.
            state.nestingDepth++;
            final boolean remoteTracking = isRemoteTracking();
            final boolean shouldInstrument = interceptHttp || contextImpl.isRecording();
            if (state.nestingDepth == 1 && (remoteTracking || shouldInstrument))
            {
                final Class thatCls = that.getClass();

                if (ignoredClassNames.contains(thatCls.getName()))
                    // one level is enough
                    state.skipped = true;
                else
                {
                    String uri = null;
                    InterceptionMethodInfo im = null;
                    String splitMarker = null;
                    // Reflective failures are swallowed and leave uri, im and splitMarker null,
                    // which switches off the steps below that need them.
                    try
                    {
                        if (state.accessors != null)
                        {
                            uri = (String) state.accessors.uriMethod.invoke(request, OBJECTS_NO_PARAMETERS);
                            String val = (String) state.accessors.headerMethod.invoke(request, headerArgs);
                            if (val != null)
                            {
                                if (val.startsWith(splitMarkerPrefix))
                                    splitMarker = val;
                                else
                                    im = InterceptionMethodInfo.parse(val);
                            }
                        }
                    }
                    catch (final Throwable e)
                    {
                    }
                    if (uri != null && shouldInstrument)
                    {
                        RequestSpan span = null;

                        if (contextImpl.isRecording())
                        {
                            if (includeQuery)
                            {
                                final String query = prefixQuery((String) state.accessors.queryStringMethod.invoke(request, OBJECTS_NO_PARAMETERS));
                                state.descriptionWithQuery = uri + query;
                            }
                            span = new RequestSpan(null);
                            state.span = span;
                            // Timing and id are filled before naming, so the span is timed from
                            // here even when script resolution is slow.
                            ProbeHandler.fillTimingAndId(contextImpl, span);
                        }

                        // Runs even when not recording, because it may also enter HTTP
                        // interception methods that onExit later exits.
                        String resolved = resolveRequestName(uri, request, state);
                        if (span != null)
                            span.setDescription(contextImpl, resolved != null ? resolved : uri);
                    }
                    // The split marker is honoured only while call tracing is enabled; storing its
                    // id lets onExit exit it.
                    if (splitMarker != null && AgentSettings.callTracingEnabled)
                    {
                        final long nameId = ProbeHandler.getJavaScriptMethodId(splitMarker);
                        ((ZendeNoThreadManager) state.threadManager).enterSpecialMethod(nameId, 0, true, true);
                        state.javaScriptMethodId = nameId;
                    }
                    if (im != null && remoteTracking)
                    {
                        final long imId = state.threadManager.enterInterceptionMethod(im, 4, true);
                        state.remoteMethodId = imId;
                    }
                }
            }
            // Counts nested type-2 entries; classifyType caches a named type only while this is 0.
            if (type == 2)
                state.secondaryTypeDepth++;
        }
        catch (final Throwable t)
        {
            try
            {
                handleThrowable(t);
            }
            catch (final Throwable t2)
            {
                t2.printStackTrace();
            }
        }
    }

    /**
     * Blank or null queries add nothing; e.g. uri "/shop" with query "id=7" becomes "/shop?id=7",
     * while a blank query leaves "/shop".
     */
    private static String prefixQuery(String query)
    {
        return query != null && query.trim().length() != 0 ? "?" + query : "";
    }

    /**
     * Finalizes only when the depth returns to zero, and state.reset in the finally clears the
     * request state even if recording throws.
     */
    @Override
    protected void onExit(final Throwable theWrapObject)
    {
        final RequestState state = getRequestState();
        final int type = state.getType();
        if (type != 1 && type != 2 && type != 5)
            return;
        if (state.nestingDepth > 0)
        {
            state.nestingDepth--;
            if (state.nestingDepth == 0)
                try
                {
                    if (!state.skipped)
                    {
                        int result = COMPLETED;
                        String throwableRepresentation = null;
                        Object throwableClass = null;

                        // Without a span the result stays COMPLETED and throwableClass stays null,
                        // so the exits below report no failure.
                        if (state.span != null)
                        {
                            state.span.calculateTime(contextImpl);
                            contextImpl.recordSpan(state.span);
                            if (state.descriptionWithQuery != null)
                                throwableRepresentation = state.descriptionWithQuery;
                            if (theWrapObject != null)
                            {
                                if (throwableRepresentation == null)
                                    throwableRepresentation = state.span.getDescription();
                                // Unwraps one level: a wrapper with a cause reports the cause. An
                                // exception takes priority over any status code.
                                final Throwable t = theWrapObject.getCause() != null ? theWrapObject.getCause() : theWrapObject;
                                throwableClass = t;
                                try
                                {
                                    throwableRepresentation = throwableRepresentation + " (Throwable: " + t.toString() + ")";
                                }
                                catch (final Throwable t2)
                                {
                                    // throwable toString() may choke
                                    throwableRepresentation = throwableRepresentation + " (Throwable: " + t.getClass().getName() + ")";
                                }
                                result = EXCEPTION;
                            }
                            else if (state.statusCode == 404)
                            {
                                throwableClass = state.statusCode;
                                result = NOT_FOUND;
                            }
                            else if (state.statusCode >= 400)
                            {
                                throwableClass = state.statusCode;
                                if (throwableRepresentation == null)
                                    throwableRepresentation = state.span.getDescription();
                                throwableRepresentation += " (Status " + state.statusCode + ")";
                                result = ERROR;
                            }
                        }
                        if (state.remoteMethodId != 0)
                            state.threadManager.exitInterceptionMethod(state.remoteMethodId, throwableClass);
                        if (state.javaScriptMethodId != 0)
                            state.threadManager.exitInterceptionMethod(state.javaScriptMethodId, throwableClass);

                        // Pops, last first, every id pushed by recordHttpInterception. If any exit
                        // returns false, the result falls back to COMPLETED.
                        final LongIdStack stack = state.interceptionIds;
                        while (!stack.isEmpty())
                        {
                            final long nameId = stack.pop(0L);
                            final boolean methodExited = state.threadManager.exitInterceptionMethod(nameId, throwableClass);
                            if (!methodExited)
                                result = COMPLETED;
                        }
                        if (state.span != null)
                        {
                            final ProbeEventImpl e = (ProbeEventImpl) contextImpl.createEvent(state.threadManager,
                                    state.span, result, null);
                            // Without a representation the event keeps the description given by
                            // createEvent.
                            if (throwableRepresentation != null)
                                e.setDescription(contextImpl, throwableRepresentation);
                            contextImpl.addEvent(e);
                        }
                    }
                }
                finally
                {
                    state.reset();
                }
        }
        // The guard keeps the secondary depth from going below zero.
        if (type == 2 && state.secondaryTypeDepth > 0)
            state.secondaryTypeDepth--;
    }

    /**
     * Asks the class type cache first; on a miss it determines and stores the type. Only on that
     * miss, for type 2 outside secondary nesting, a named type is also recorded, so later hits
     * never rename the class.
     */
    private int classifyType(final RequestState state, final ProbeContextImpl con, final Class that, final Object t)
    {
        final ClassTypeCache cache = con.getClassTypeCache();
        final Integer resultInteger = cache.getType(that);
        if (resultInteger == null)
        {
            final int type = cache.determineType(that);
            cache.putType(that, type);
            if (t != null && type == 2 && state.secondaryTypeDepth == 0)
                cacheClassName(state, cache, that, t);
            return type;
        }
        else
            return resultInteger.intValue();
    }

    /**
     * Asks the request for a target name through targetNameMethod and stores it only when the
     * result is a String; failures are ignored.
     */
    private void cacheClassName(final RequestState state, final ClassTypeCache cache, final Class that, final Object t)
    {
        if (t == null || state.accessors == null)
            return;

        try
        {
            final Object tCls = state.accessors.targetNameMethod.invoke(t, OBJECTS_NO_PARAMETERS);
            if (tCls instanceof String)
                cache.putNamedType(that, that.getName(), (String) tCls, 2);
        }
        catch (final Throwable e)
        {
            //cannot do anything ...
        }
    }

    /**
     * Scripts are reloaded only when the configured array differs by identity from the one last
     * loaded, using the request class's loader, and are cached on the request state. In SCRIPT
     * mode script i names with priority 20+i. With several scripts, non-null names are joined by
     * tabs, e.g. "cart" and "view" give "cart\tview" at priorities 20 and 21. If every script
     * threw, the URI is used at priority 1. If scripts ran but all returned null, null is returned
     * and the caller describes the span with the URI.
     */
    public String resolveRequestName(final String uri, final Object request, final RequestState state)
    {
        String result = null;
        try
        {
            if (request != null && scriptNames != state.loadedScriptNames && state.accessors != null && state.accessors.requestClass != null)
            {
                state.loadedScriptNames = scriptNames;
                state.resolverScripts = loadScripts(state.loadedScriptNames, state.accessors.requestClass.getClassLoader());
            }

            final RequestResolverScript[] routeScripts = state.resolverScripts;
            if (routeScripts != null && resolverMode == ResolverMode.SCRIPT)
            {
                boolean hasMatched = false;
                StringBuilder sb = null;
                for (int i = 0; i < routeScripts.length; i++)
                    try
                    {
                        final String name = routeScripts[i].getName(DefaultScriptContext.getInstance(), request);
                        hasMatched = true;
                        final int priority = 20 + i;
                        if (name != null)
                        {
                            recordHttpInterception(name, priority, state);
                            if (routeScripts.length > 1)
                                if (sb == null)
                                    sb = new StringBuilder(name);
                                else
                                    sb.append('\t').append(name);
                            else
                                result = name;
                        }
                    }
                    catch (final Throwable t)
                    {
                        if (debugSplitting)
                            t.printStackTrace();
                    }
                if (sb != null)
                    result = sb.toString();
                else if (!hasMatched && routeScripts.length > 0)
                {
                    final int priority = 1;
                    recordHttpInterception(uri, priority, state);
                    result = uri;
                }
            }
            else
            {
                final int priority = 1;
                recordHttpInterception(uri, priority, state);
                result = uri;
            }
        }
        catch (final Throwable ignored)
        {
        }
        return result;
    }

    /**
     * Enters only while interceptHttp is set; the pushed id is exited and popped in onExit.
     */
    protected void recordHttpInterception(final String name, final int priority, final RequestState state)
    {
        if (name != null && interceptHttp)
        {
            final long id = state.threadManager.enterInterceptionMethod("HTTP: " + name, priority, true);
            state.interceptionIds.push(id);
        }
    }

    /**
     * Either every script loads or null is returned after logging, so one failing name disables
     * all resolver scripts; null names also give null.
     */
    private static RequestResolverScript[] loadScripts(final String[] names, final ClassLoader analyzedClassLoader)
    {
        if (names != null)
            try
            {
                final RequestResolverScript[] result = new RequestResolverScript[names.length];
                for (int i = 0; i < names.length; i++)
                    result[i] = (RequestResolverScript) ScriptLoader.load(names[i], analyzedClassLoader);
                return result;
            }
            catch (final Throwable e)
            {
                System.err.println("ZendeNo> Could not load scripts " + Arrays.toString(names));
                e.printStackTrace();
            }
        return null;
    }

    /**
     * Turning interception off is always accepted; turning it on only while the probe is enabled.
     */
    public static void setInterceptHttp(final boolean interceptHttp)
    {
        if (enabled || !interceptHttp)
            ServletProbe.interceptHttp = interceptHttp;
    }

    /**
     * Settings are read only from ServletProbeSettings. DISABLED mode forces enabled off, and when
     * enabled, interceptHttp follows the global call-tracing setting. Because the fields are
     * static, the last configuration applied wins for every instance.
     */
    @Override
    public void setConfiguration(final ProbeSettings probeSettings, final ProbeMode mode, final boolean force)
    {
        super.setConfiguration(probeSettings, mode, force);

        if (probeSettings instanceof ServletProbeSettings)
        {
            final ServletProbeSettings settings = (ServletProbeSettings) probeSettings;
            enabled = settings.isEnabled();
            includeQuery = settings.isIncludeQuery();
            scriptNames = settings.getScriptNames();
            resolverMode = settings.getResolverMode();
        }
        if (mode == ProbeMode.DISABLED)
            enabled = false;
        if (!enabled)
            interceptHttp = false;
        else
            interceptHttp = AgentSettings.callTracingEnabled;
    }

    public static class ScriptRoute
    {
        final int id;
        final String[] scripts;

        public ScriptRoute(final int id, final String[] scripts)
        {
            this.id = id;
            this.scripts = scripts;
        }
    }
}
