/*
 * Intercepts servlet entry points and response status setters and keeps per-request state for each
 * thread. getInterceptionMethods asks for the four HttpServletResponse sendError and setStatus
 * overloads, each routed to a "status" callback with the int code, and for Servlet.service,
 * HttpJspPage._jspService and Filter.doFilter, each routed to the service callback.
 * ServletThreadState is created lazily for each thread through a ThreadLocal and holds the
 * payload, depth, status code and timing; setResponseStatus writes into it only while a tracked
 * request is in progress. The entry, exit and error handlers pass the work to abstract subclass
 * hooks and catch everything those hooks throw, so a probe failure does not propagate into the
 * intercepted call.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.agent.util.InterceptionMethodBuilder;
import com.zendeno.agent.util.collections.SplitStack;
import com.zendeno.agent.util.collections.SplitStateHandle;
import com.zendeno.agent.util.collections.stats.ServletTelemetry;
import com.zendeno.agent.util.reflect.AccessUtil;
import com.zendeno.agent.probe.structures.InterceptionMethod;

import java.lang.reflect.Method;
import java.util.HashSet;

public abstract class AbstractServletProbe extends AbstractProbe {

    public static final String DO_FILTER_METHOD = "doFilter";
    /**
     * JVM method descriptor in internal form for doFilter(ServletRequest, ServletResponse,
     * FilterChain) returning void.
     */
    public static final String DO_FILTER_DESCRIPTOR = "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V";
    public static final String SERVICE_METHOD = "service";
    /**
     * service and _jspService share this descriptor shape: an HttpServletRequest and an
     * HttpServletResponse, returning void.
     */
    public static final String SERVICE_DESCRIPTOR = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";

    public static final String JSP_SERVICE_METHOD = "_jspService";
    public static final String JSP_SERVICE_DESCRIPTOR = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";


    private static final String SEND_ERROR_METHOD = "sendError";

    private static final String SET_STATUS_METHOD = "setStatus";

    /**
     * Status assumed when no sendError or setStatus call was seen during the request; reset
     * restores it.
     */
    private static final int DEFAULT_STATUS = 200;

    /**
     * Class names of servlets to skip; the constructor seeds it with the Catalina DefaultServlet.
     */
    protected final HashSet<String> ignoredServlets              = new HashSet<String>();

    /**
     * One state per thread, so requests on different threads never share depth or status.
     * isEnabled is consulted only when a thread first touches its state: a thread first seen while
     * disabled gets null telemetry, and later toggling does not replace it.
     */
    private         ThreadLocal<ServletThreadState> stateHolder = new ThreadLocal<ServletThreadState>() {

        protected ServletThreadState createState() {
            return new ServletThreadState(AbstractServletProbe.this, AbstractServletProbe.this.isEnabled() ? new ServletTelemetry() : null);
        }

        @Override
        protected ServletThreadState initialValue() {
            return createState();
        }
    };

    /**
     * Single-element array holding the plugin name, built once in the constructor.
     */
    protected final Object[] pluginArgs;

    /**
     * Called on each intercepted service, _jspService or doFilter entry with the servlet and
     * request object.
     */
    protected abstract void doServiceCall(Object servlet, Object request);

    /**
     * Also serves as the normal-exit hook: onServiceExit passes null, onServiceError passes the
     * thrown error.
     */
    protected abstract void doServiceError(Throwable error);

    /**
     * When false, the entry-point builders get a null class name instead of the servlet API type.
     */
    protected abstract boolean hasServletApi();

    protected abstract boolean isEnabled();

    protected AbstractServletProbe(String pluginName) {
        pluginArgs = new Object[]{pluginName};

        ignoredServlets.add("org.apache.catalina.servlets.DefaultServlet");
    }

    @Override
    public InterceptionMethod[] getInterceptionMethods() {
        // Read once so all three entry-point builders agree on whether the servlet API is present.
        boolean hasServletApi = hasServletApi();

        int responseFlags = 6160;
        // The entry-point flags gain the extra 16 only when the servlet API is present;
        // InterceptionMethodBuilder interprets the values.
        int entryPointFlags = 0x2002 | (hasServletApi ? 16 : 0);

        // Every hook forwards argument index 0 of the intercepted method: the int status for the
        // response setters, the request for service, _jspService and doFilter.
        return new InterceptionMethod[]{
                new InterceptionMethodBuilder("javax/servlet/http/HttpServletResponse", SEND_ERROR_METHOD,
                                "(ILjava/lang/String;)V", responseFlags)
                        .arguments(new int[]{0})
                        .callback("status"),

                new InterceptionMethodBuilder("javax/servlet/http/HttpServletResponse", SEND_ERROR_METHOD, "(I)V", responseFlags)
                        .arguments(new int[]{0})
                        .callback("status"),

                new InterceptionMethodBuilder("javax/servlet/http/HttpServletResponse", SET_STATUS_METHOD, "(I)V", responseFlags)
                        .arguments(new int[]{0})
                        .callback("status"),

                new InterceptionMethodBuilder("javax/servlet/http/HttpServletResponse", SET_STATUS_METHOD, "(ILjava/lang/String;)V", responseFlags)
                        .arguments(new int[]{0})
                        .callback("status"),

                new InterceptionMethodBuilder(hasServletApi ? "javax.servlet.Servlet" : null, SERVICE_METHOD, SERVICE_DESCRIPTOR,
                        entryPointFlags)
                        .callback(SERVICE_METHOD)
                        .arguments(new int[]{0}),

                new InterceptionMethodBuilder(hasServletApi ? "javax.servlet.jsp.HttpJspPage" : null, JSP_SERVICE_METHOD, JSP_SERVICE_DESCRIPTOR,
                        entryPointFlags)
                        .callback(SERVICE_METHOD)
                        .arguments(new int[]{0}),

                new InterceptionMethodBuilder(hasServletApi ? "javax.servlet.Filter" : null, DO_FILTER_METHOD, DO_FILTER_DESCRIPTOR,
                        entryPointFlags)
                        .callback(SERVICE_METHOD)
                        .arguments(new int[]{0})
        };
    }


    /**
     * A status is kept only when depth > 0 and a payload exists, that is, inside a tracked
     * request; calls outside one are dropped. The last call wins: sendError(404) followed by
     * setStatus(500) leaves 500.
     */
    public void setResponseStatus(Class responseFacadeClass, Object obj, int status) {
        if (contextImpl.isEnabled()) {
            final ServletThreadState servletState = getState();
            if (servletState.depth > 0 && servletState.payload != null) {
                servletState.statusCode = status;
            }
        }
    }

    /**
     * Creates the thread's state on first use through the ThreadLocal's initialValue.
     */
    protected ServletThreadState getState() {
        return stateHolder.get();
    }


    /**
     * An exception from the subclass hook goes to handleThrowable; if that also throws, the stack
     * trace is printed and swallowed, so the servlet call continues.
     */
    public void onServiceCall(Class hostClass, Object servlet, Object request) {
        try {
            doServiceCall(servlet, request);
        } catch (Throwable throwable) {
            try {
                handleThrowable(throwable);
            } catch (Throwable probeThrowable) {
                probeThrowable.printStackTrace();
            }
        }

    }


    /**
     * Normal exit reuses doServiceError with null, so subclasses tell success from failure by a
     * null argument.
     */
    public void onServiceExit(Class serviceClass) {
        try {
            doServiceError(null);
        } catch (Throwable throwable) {
            try {
                handleThrowable(throwable);
            } catch (Throwable probeThrowable) {
                probeThrowable.printStackTrace();
            }
        }
    }

    public void onServiceError(Throwable throwable, Class serviceClass) {
        try {
            doServiceError(throwable);
        } catch (Throwable probeThrowable) {
            try {
                handleThrowable(probeThrowable);
            } catch (Throwable probeThrowable2) {
                probeThrowable2.printStackTrace();
            }
        }
    }


    /**
     * setResponseStatus treats depth > 0 as being inside a request.
     */
    public static class ServletThreadState extends AbstractProbe.ProbeState {

        ServletPayload payload   = null;
        public SplitStateHandle       counters  = new SplitStack();
        public long             startTime;
        public long             endTime;
        String           servletPath;
        public int              statusCode = DEFAULT_STATUS;
        public int  depth;
        int  nesting;
        public boolean reported;
        private ServletTelemetry telemetry;

        public ServletReflection reflection;
        public RequestResolverScript[] resolvers;
        public String[] resolvedNames;

        public ServletThreadState(AbstractProbe probe, ServletTelemetry telemetry) {
            super(probe);
            this.telemetry = telemetry;
        }

        /**
         * Appends the code to the thread's telemetry; the statusCode field is left unchanged.
         */
        public void setStatus(int statusCode) {
            telemetry.add(statusCode);
        }

        /**
         * Derived from the number of telemetry entries, not from the nesting field.
         */
        int getNesting() {
            return telemetry.size();
        }

        /**
         * Clears only per-request values; depth, nesting, reflection, resolvers and resolvedNames
         * are left as they are and carry over to the thread's next request.
         */
        public void reset() {
            payload = null;
            counters.clear();
            servletPath = null;
            statusCode = DEFAULT_STATUS;
            startTime = 0L;
            endTime = 0L;
            reported = false;
        }
    }

    protected static class ServletPayload extends BasePayloadInfo {

        public ServletPayload(String name) {
            super(name);
        }

        @Override
        public int getType() {
            return -4;
        }
    }

    /**
     * Reflection handles for the request API, found relative to the given servlet class through
     * AccessUtil.
     */
    protected static class ServletReflection {
        public Class servletRequestClass;
        protected Method getServletPathMethod;
        public Method getRequestUriMethod;
        public Method getQueryStringMethod;
        public Method getHeaderMethod;

        public ServletReflection(Class<?> servletClass) {
            servletRequestClass = AccessUtil.findClass(servletClass, "javax.servlet.http.HttpServletRequest");
            // If the request class is not found, all four handles stay null and allMethodsFound
            // returns false.
            if (servletRequestClass != null) {
                // findMethod returns a holder whose method field is read; getHeader is the only
                // lookup with a parameter, a single String.
                getServletPathMethod = AccessUtil.findMethod(servletRequestClass, "getServletPath", new Class[0]).method;
                getRequestUriMethod = AccessUtil.findMethod(servletRequestClass, "getRequestURI", new Class[0]).method;
                getQueryStringMethod = AccessUtil.findMethod(servletRequestClass, "getQueryString", new Class[0]).method;
                getHeaderMethod = AccessUtil.findMethod(servletRequestClass, "getHeader", String.class).method;
            }
        }

        /**
         * Callers should check this before invoking any handle; a single failed lookup makes it
         * false.
         */
        public boolean allMethodsFound() {
            return getServletPathMethod != null
                && getRequestUriMethod != null
                && getQueryStringMethod != null
                && getHeaderMethod != null;
        }
    }


}
