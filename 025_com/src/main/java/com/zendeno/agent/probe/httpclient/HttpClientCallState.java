/*
 * Holds per-call state for an HTTP client probe: request URL, host, path, status code and response
 * info, plus cached reflection handles for the JDK HttpURLConnection, Apache and OkHttp clients.
 * Most Apache helpers follow one pattern. They call the cached Apache4HttpReflector with false,
 * and if that throws IllegalArgumentException they fetch a fresh reflector with force and repeat
 * the call with true. OkHttp access goes through createReflectionHolder, which supplies the
 * OkHttp3Reflector that getRequestUrl and getResponseStatus cast to.
 */
package com.zendeno.agent.probe.httpclient;

import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeRegistry;
import com.zendeno.agent.probe.interception.ProbeState;
import com.zendeno.agent.util.collections.NodeStack;
import com.zendeno.agent.util.reflect.FieldLookup;
import com.zendeno.agent.util.reflect.FieldRef;
import com.zendeno.agent.util.reflect.MethodRef;
import com.zendeno.agent.util.reflect.ReflectorCache;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

public class HttpClientCallState extends ProbeRegistry.ProbeEntry {

    /**
     * Initial value of statusCode, meaning no response code has been stored for this call yet.
     */
    public static final int UNSET_CODE = -10;

    public HttpClientMessages.FieldAccessor requestInfo;
    public CallSite callSite;
    public String requestUrl;
    public String requestHost;
    public String requestPath;
    public int statusCode = UNSET_CODE;
    public HttpClientMessages.ResponseInfo responseInfo;
    /**
     * Created once per state and never replaced; getValueCache hands out this same stack.
     */
    final NodeStack<Object> valueCache = new NodeStack<>();

    // used by HttpURLConnection
    public HttpURLConnection connection;
    public int pendingCount;
    public boolean closed;
    public ProbeState probeState;
    public FieldRef methodField;

    public MethodRef urlField;
    public MethodRef codeField;
    public MethodRef headersField;
    public FieldRef bodyField;
    public FieldRef requestsField;
    public MethodRef addHeaderMethod, sendMethod, receiveMethod;

    // used by Apache clients
    private WeakReference<Apache4HttpReflector> reflectorRef = null;

    /**
     * Returns the weakly held reflector unless force is set or it has been collected. Otherwise it
     * asks ReflectorCache for the instance for clientClass, creating one if needed, and holds that
     * instead. The retry paths pass force after a first attempt threw IllegalArgumentException, so
     * they do not reuse the reflector that just failed.
     */
    public Apache4HttpReflector getReflector(Class clientClass, boolean force) {
        if ((reflectorRef != null) && !force) {
            Apache4HttpReflector reflector = reflectorRef.get();
            if (reflector != null) {
                return reflector;
            }
        }
        reflectorRef = new WeakReference<Apache4HttpReflector>(ReflectorCache.getOrCreate(clientClass, Apache4HttpReflector.class, new Apache4HttpReflector()));
        return reflectorRef.get();
    }

    /**
     * A first attempt failing with IllegalArgumentException is retried once on a freshly fetched
     * reflector with the flag set to true. Any other exception from the first attempt propagates
     * to the caller.
     */
    public Object invokeDefault(Class clientClass, Object runnable) {
        try {
            return getReflector(clientClass, false).invokeDefault(false, runnable);
        } catch (IllegalArgumentException e) {
            return getReflector(clientClass, true).invokeDefault(true, runnable);
        }
    }

    public Object invokeAndWrapResult(Class clientClass, Object runnable) {
        Apache4HttpReflector reflector;
        Object result;
        try {
            reflector = getReflector(clientClass, false);
            result = reflector.invokeForResult(false, runnable);
        } catch (IllegalArgumentException e) {
            reflector = getReflector(clientClass, true);
            result = reflector.invokeForResult(true, runnable);
        }
        // A null result is returned as is. Otherwise it is wrapped by the same reflector that
        // produced it, always with false.
        return result != null ? reflector.wrapResult(false, result) : null;
    }

    public Object getManagedEntityStream(Class clientClass, Object entity) {
        Apache4HttpReflector reflector;
        Object result;
        try {
            reflector = getReflector(clientClass, false);
            result = reflector.getEntity(false, entity);
        } catch (IllegalArgumentException e) {
            reflector = getReflector(clientClass, true);
            result = reflector.getEntity(true, entity);
        }
        // The name comparison is exact, so only that class itself qualifies and its subclasses do
        // not. For any other entity type, or no entity, the caller gets null.
        if ((result == null) || !result.getClass().getName().equals("org.apache.http.conn.BasicManagedEntity")) {
            return null;
        }
        return reflector.getEntityStream(false, result);
    }

    public void setHeader(Class httpRequestClass, Object httpRequest, String headerName, String headerValue) {
        Apache4HttpReflector reflector;
        try {
            reflector = getReflector(httpRequestClass, false);
            reflector.setHeader(false, httpRequest, headerName, headerValue);
        } catch (IllegalArgumentException e) {
            reflector = getReflector(httpRequestClass, true);
            reflector.setHeader(true, httpRequest, headerName, headerValue);
        }
    }

    public Object readValue(Class connectionClass, Object connection) {
        Apache4HttpReflector reflector;
        Object result;
        try {
            reflector = getReflector(connectionClass, false);
            result = reflector.readValue(false, connection);
        } catch (IllegalArgumentException e) {
            reflector = getReflector(connectionClass, true);
            result = reflector.readValue(true, connection);
        }
        return result;
    }

    /**
     * Unlike the helpers above, the retry is guarded too: any Throwable from the forced second
     * attempt is swallowed and 0 is returned.
     */
    public int invokeIntMethod(Class connectionClass, Object connectionManager) {
        Apache4HttpReflector reflector;
        try {
            reflector = getReflector(connectionClass, false);
            return reflector.invokeIntMethod(false, connectionClass, connectionManager);
        } catch (IllegalArgumentException e1) {
            try {
                reflector = getReflector(connectionClass, true);
                return reflector.invokeIntMethod(true, connectionClass, connectionManager);
            } catch (Throwable t) {
                return 0;
            }
        }
    }

    /**
     * Same two-stage retry as invokeIntMethod. A failed second attempt also returns 0, boxed as an
     * Integer.
     */
    public Object invokeSecondaryMethod(Class connectionClass, Object connectionManager) {
        Apache4HttpReflector reflector;
        try {
            reflector = getReflector(connectionClass, false);
            return reflector.invokeSecondaryMethod(false, connectionClass, connectionManager);
        } catch (IllegalArgumentException e1) {
            try {
                reflector = getReflector(connectionClass, true);
                return reflector.invokeSecondaryMethod(true, connectionClass, connectionManager);
            } catch (Throwable t) {
                return 0;
            }
        }
    }

    /**
     * Same two-stage fallback, returning a boxed 0 when the forced retry fails too.
     */
    public Object invokeTertiaryMethod(Class connectionClass, Object connectionManager) {
        Apache4HttpReflector reflector;
        try {
            reflector = getReflector(connectionClass, false);
            return reflector.invokeTertiaryMethod(false, connectionClass, connectionManager);
        } catch (IllegalArgumentException e1) {
            try {
                reflector = getReflector(connectionClass, true);
                return reflector.invokeTertiaryMethod(true, connectionClass, connectionManager);
            } catch (Throwable t) {
                return 0;
            }
        }
    }

    // used by OkHttp3
    protected OkHttp3Reflector createOkHttpReflector() {
        // createReflectionHolder delegates here, so overriding this method changes the holder used
        // for this state.
        return new OkHttp3Reflector();
    }

    // cached per identity of the reflection source
    public Apache5HttpReflector reflectionFor(ReflectionSource source) {
        // Caches one holder keyed by the source's identity. A matching id returns the weakly held
        // holder without asking the source. A new id fetches the source's holder and caches it, so
        // alternating between two sources refetches on every call.
        int id = source.getIdentity();
        if (holderIdentity == id) {
            return holderRef.get();
        }
        else {
            Apache5HttpReflector holder = source.getReflectionHolder();
            holderRef = new WeakReference<Apache5HttpReflector>(holder);
            holderIdentity = id;
            return holder;
        }
    }

    /**
     * Written only together, by reflectionFor.
     */
    private WeakReference<Apache5HttpReflector> holderRef = null;
    private int holderIdentity;
    public boolean requestTracked;
    public boolean responseTracked;

    /**
     * Reads the OkHttp request's url() through the OkHttp3Reflector. On IllegalArgumentException
     * the holder is fetched again with true and the call is repeated with the flag set.
     */
    public Object getRequestUrl(Object request) {
        try {
            return ((OkHttp3Reflector) getReflectionHolder(request, false)).getUrl(false, request);
        } catch (IllegalArgumentException e) {
            return ((OkHttp3Reflector) getReflectionHolder(request, true)).getUrl(true, request);
        }
    }

    /**
     * Same two-stage pattern as getRequestUrl, reading the response's code().
     */
    public Object getResponseStatus(Object response) {
        try {
            return ((OkHttp3Reflector) getReflectionHolder(response, false)).getCode(false, response);
        } catch (IllegalArgumentException e) {
            return ((OkHttp3Reflector) getReflectionHolder(response, true)).getCode(true, response);
        }
    }

    public void setSystemHeader(Object httpHeaders, String headerName, String headerValue) {
        // The method is resolved from the class of the first headers object seen. It is then
        // reused for every later call, whatever class httpHeaders has.
        if (addHeaderMethod == null) {
            addHeaderMethod = FieldLookup.findMethodRef(httpHeaders.getClass(), "addSystemHeader", String.class, String.class);
        }
        addHeaderMethod.invoke(httpHeaders, headerName, headerValue);
    }


    public Object getRequestsField(HttpURLConnection connection) {
        if (requestsField == null) {
            try {
                requestsField = FieldLookup.findField(Class.forName("sun.net.www.protocol.http.HttpURLConnection"), "requests");
            } catch (ClassNotFoundException e) {
                ProbeHandler.handleThrowable(e);
                requestsField = new FieldRef(null);
            }
        }
        return requestsField.get(connection);
    }

    public NodeStack<Object> getValueCache() {
        return valueCache;
    }


    /**
     * Supplies the OkHttp3Reflector that getRequestUrl and getResponseStatus cast the holder to.
     */
    @Override
    protected Object createReflectionHolder() {
        return createOkHttpReflector();
    }
}
