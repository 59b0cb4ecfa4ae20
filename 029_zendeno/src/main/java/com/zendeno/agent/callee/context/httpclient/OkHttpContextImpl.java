/*
 * Gives an instrumentation probe access to OkHttp objects purely through reflection, so no OkHttp
 * types are needed at compile time. Static initializers look up the request, response, header and
 * event-listener members once and cache them in static finals. Every later call checks its cached
 * member for null and falls back to a neutral result, either null or the unchanged input, when the
 * lookup or the invocation failed. Installing a listener replaces the listener stored on a call
 * with a proxy built by listenerWrapper. The header methods build new header objects that carry
 * the call site's remote string.
 */
package com.zendeno.agent.callee.context.httpclient;

import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.http.HttpRequestProbe;
import com.zendeno.agent.probe.http.ResultAccessor;
import com.zendeno.agent.probe.proxy.ProbeClass;
import com.zendeno.agent.probe.proxy.ProbeClassBuilder;
import com.zendeno.agent.util.reflect.ReflectionHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Has no instance fields; all state lives in the static reflection handles, so the single INSTANCE
 * can serve every caller.
 */
public class OkHttpContextImpl implements ResultAccessor {

    public static final OkHttpContextImpl INSTANCE = new OkHttpContextImpl();

	/*
	 * Pre-4.4
	 */

    static class Pre44 {

        /**
         * Each handle in this nested class stays null when its class or field cannot be found, and
         * installWrappedListener uses these nulls to choose which object to patch.
         */
        private static final Field transmitterField;

        private static final Field transmitterListenerField;

        private static final Field eventListenerField;

        static {
            // These locals collect the results so that each static final is assigned exactly once,
            // even when forName or findField throws; both call-level lookups share one try.
            Field transmiterField = null;
            Field listenerField = null;
            try {
                // RealCall.transmitter.eventListener
                Class<?> realCall = Class.forName("okhttp3.RealCall");
                transmiterField = ReflectionHelper.findField(realCall, "transmitter").field;
                listenerField = ReflectionHelper.findField(realCall, "eventListener").field;
            } catch (Throwable t) {
            }
            transmitterField = transmiterField;
            eventListenerField = listenerField;
            // The transmitter's own listener field is looked up in a separate try, so a failure
            // there does not affect the call-level handles.
            Field eventListenerTransmitterField = null;
            try {
                Class<?> transmitter = Class.forName("okhttp3.internal.connection.Transmitter");
                eventListenerTransmitterField = ReflectionHelper.findField(transmitter, "eventListener").field;
            } catch (Throwable t) {
            }
            transmitterListenerField = eventListenerTransmitterField;
        }

        /**
         * Swaps the call's event listener for a proxy that listenerWrapper builds around the
         * original, handing it parent and resBase. When transmitterField exists, only the
         * transmitter's listener is considered; the call's own eventListener field is used only
         * when no transmitter field was found. A null holder or null listener leaves the call
         * untouched, and any reflective failure is swallowed so that the request proceeds
         * unchanged.
         */
        public static void installWrappedListener(Object inRealCall, HttpRequestProbe.RequestPayload parent, String resBase)
                throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
            // These are the outer class's handles; without a public EventListener class or a built
            // proxy class there is nothing to wrap with.
            if (eventListenerClass == null || listenerWrapper == null) {
                return;
            }
            try {
                if (transmitterField != null) {
                    if (transmitterListenerField != null) {
                        Object transmitter = transmitterField.get(inRealCall);
                        if (transmitter != null) {
                            Object listener = transmitterListenerField.get(transmitter);
                            if (listener != null) {
                                // wrap listener
                                Object wrappedListener = listenerWrapper.create(listener, parent, resBase, 0);
                                // Writing the proxy back into the same field is what makes the
                                // call deliver its events to the proxy instead of the original
                                // listener.
                                transmitterListenerField.set(transmitter, wrappedListener);
                            }
                        }
                    }
                } else if (eventListenerField != null) {
                    Object listener = eventListenerField.get(inRealCall);
                    if (listener != null) {
                        // wrap listener
                        Object wrappedListener = listenerWrapper.create(listener, parent, resBase, 0);
                        eventListenerField.set(inRealCall, wrappedListener);
                    }
                }
            } catch (Throwable t) {
            }
        }
    }

    @Override
    public void installListener(Object inRealCall, HttpRequestProbe.RequestPayload parent, String resBase) throws IllegalAccessException,
            NoSuchFieldException, NoSuchMethodException {
        // Delegates to the nested handler, which owns all field access for this call layout.
        Pre44.installWrappedListener(inRealCall, parent, resBase);
    }

    /**
     * Null when okhttp3.EventListener is missing or not public; in both cases no proxy class is
     * built.
     */
    private static final Class eventListenerClass;

    private static final ProbeClass listenerWrapper;

    static {
        Class<?> eventListener = null;
        try {
            eventListener = Class.forName("okhttp3.EventListener");
            // Rejecting a non-public listener class leaves listenerWrapper null. That makes
            // wrapListener return its input and makes listener installation do nothing.
            if (!Modifier.isPublic(eventListener.getModifiers())) {
                eventListener = null;
            }
        } catch (Throwable t) {
        }
        eventListenerClass = eventListener;
        ProbeClass probeClass = null;
        if (eventListenerClass != null) {
            try {
                // Builds the proxy class once when this class initializes; a failure leaves
                // listenerWrapper null, with the same effect as a missing listener class.
                probeClass = ProbeClassBuilder.createProxyClass(eventListener,
                        "com/jprofiler/agent/callee/OkHttp3EventListener", false,
                        ProbeClassBuilder.ProxyModifier.MUTABLE, ProbeClassBuilder.ProxyModifier.NONE,
                        ProbeClassBuilder.ProxyModifier.MUTABLE, true);
            } catch (Throwable t) {
            }
        }
        listenerWrapper = probeClass;
    }

    private static final Method urlGetter;

    private static final Method methodGetter;

    private static final Method codeGetter;

    private static final Method newBuilderMethod;

    private static final Method addHeaderMethod;

    private static final Method buildMethod;

    private static final Constructor<?> headerConstructor;

    static {
        // code has no initializer because both paths of the following try assign it, which
        // satisfies definite assignment.
        Method url = null, method = null, code;

        try {
            Class<?> okhttpRequest = Class.forName("okhttp3.Request");
            url = ReflectionHelper.findMethod(okhttpRequest, "url").method;
            method = ReflectionHelper.findMethod(okhttpRequest, "method").method;
        } catch (Throwable t) {
        }
        urlGetter = url;
        methodGetter = method;

        try {
            Class<?> okhttpResponse = Class.forName("okhttp3.Response");
            code = ReflectionHelper.findMethod(okhttpResponse, "code").method;
        } catch (Throwable t) {
            code = null;
        }
        codeGetter = code;

        Constructor<?> ctor1 = null;
        try {
            // Looks up the (String, String) constructor, which matches the key and value that
            // createHeader passes.
            Class<?> http2Header = Class.forName("okhttp3.internal.http2.Header");
            ctor1 = ReflectionHelper.findConstructor(http2Header, String.class, String.class).constructor;
        } catch (Throwable t) {
        }
        headerConstructor = ctor1;

        Method header1 = null;
        try {
            Class<?> headers = Class.forName("okhttp3.Headers");
            header1 = ReflectionHelper.findMethod(headers, "newBuilder").method;
        } catch (Throwable t) {
        }
        newBuilderMethod = header1;

        Method method2 = null, method3 = null;
        try {
            Class<?> headerBuilder = Class.forName("okhttp3.Headers$Builder");
            method2 = ReflectionHelper.findMethod(headerBuilder, "add", String.class, String.class).method;
            method3 = ReflectionHelper.findMethod(headerBuilder, "build").method;
        } catch (Throwable t) {
        }
        addHeaderMethod = method2;
        buildMethod = method3;
    }

    /**
     * Returns the input itself when no proxy class exists, so the result can always stand in for
     * the original listener.
     */
    @Override
    public Object wrapListener(Object inListener, HttpRequestProbe.RequestPayload parent, String resBase) {
        return listenerWrapper != null ? listenerWrapper.create(inListener, parent, resBase, 0) : inListener;
    }

    /**
     * Null stands both for an unresolved getter and for a failed invocation, so the two cases
     * cannot be told apart.
     */
    @Override
    public Object getUrl(Object in) {
        if (urlGetter == null) {
            return null;
        }
        try {
            return urlGetter.invoke(in, ReflectionHelper.NO_ARGS);
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public Object getMethod(Object in) {
        if (methodGetter == null) {
            return null;
        }
        try {
            return methodGetter.invoke(in, ReflectionHelper.NO_ARGS);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Method.invoke boxes the primitive result, so a successful call yields an Integer such as 200
     * rather than an int.
     */
    @Override
    public Object getStatusCode(Object in) {
        if (codeGetter == null) {
            return null;
        }
        try {
            return codeGetter.invoke(in, ReflectionHelper.NO_ARGS);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Builds in.newBuilder().add(key, remote string).build() and returns the new headers object.
     * The input comes back unchanged when a handle is missing, when a step yields null, or when
     * anything throws, which includes a null callSite.
     */
    @Override
    public Object addHeader(Object in, String key, CallSite callSite) {
        if (newBuilderMethod == null || addHeaderMethod == null || buildMethod == null) {
            return in;
        }
        try {
            Object headerBuilder = newBuilderMethod.invoke(in, ReflectionHelper.NO_ARGS);
            if (headerBuilder == null) {
                return in;
            }
            addHeaderMethod.invoke(headerBuilder, key, callSite.getRemoteStringInAgent());
            Object headers = buildMethod.invoke(headerBuilder, ReflectionHelper.NO_ARGS);
            if (headers == null) {
                return in;
            }
            return headers;
        } catch (Throwable t) {
            return in;
        }
    }

    /**
     * Creates a single header pair rather than a headers collection; null signals that the
     * constructor was not found or that construction failed.
     */
    @Override
    public Object createHeader(String key, CallSite callSite) {
        if (headerConstructor == null) {
            return null;
        }
        try {
            return headerConstructor.newInstance(key, callSite.getRemoteStringInAgent());
        } catch (Throwable t) {
            return null;
        }
    }


}
