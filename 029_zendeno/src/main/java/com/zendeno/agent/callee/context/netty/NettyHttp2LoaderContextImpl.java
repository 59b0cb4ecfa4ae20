/*
 * Adapts Netty HTTP/2 decoder, connection, stream and header objects to the agent's
 * HttpRequestSource, resolving every Netty member by reflection once in the static initializer.
 * Each accessor checks its own member for null and returns a fallback (null, "GET" or the input
 * unchanged), so the agent keeps running when lookups fail. installFrameListener replaces the
 * decoder's listener field with a generated proxy, choosing a server or client variant. Server
 * proxies can also be stored in a channel attribute for getFrameListener. wrapFrameListener later
 * finds that proxy in the decoder and makes the real reader its delegate.
 */
package com.zendeno.agent.callee.context.netty;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.impl.http.HttpRequestFactory.HttpRequestFactoryBuilder;
import com.zendeno.agent.probe.impl.http.HttpRequestSource;
import com.zendeno.agent.probe.async.AsyncPayloadHolder;
import com.zendeno.agent.probe.proxy.ProbeClass;
import com.zendeno.agent.probe.proxy.ProbeClassBuilder;
import com.zendeno.agent.probe.proxy.ProbeClassBuilder.ProxyModifier;
import com.zendeno.agent.probe.servlet.request.ServletProbe;
import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.agent.util.reflect.ReflectionHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings({"ResultOfMethodCallIgnored", "JavaReflectionMemberAccess", "unused"})
public class NettyHttp2LoaderContextImpl implements HttpRequestSource {
    // Name of the channel attribute that holds the registered server frame listener proxy, read
    // and written through getFrameListenerAttr.
    private static final String frameListenerAttrName = "__ejt_zendeno_frame_listener";

    public static final NettyHttp2LoaderContextImpl INSTANCE = new NettyHttp2LoaderContextImpl();
    // One-element argument array used by getHeaderWithSharedArgs after the key has been converted
    // to an AsciiString; it is reused for as long as its element is non-null.
    private static Object[] cachedHeaderArgs;
    private static final ProbeClass frameListenerProbeClass;
    private static final ProbeClass frameListenerClientProbeClass;
    private static final Field listenerField;
    private static final Method connectionMethod;
    private static final Method newKeyMethod;
    private static final Method isServerMethod;
    private static final Method streamMethod;
    private static final Method getPropertyMethod;
    private static final Method setPropertyMethod;
    private static final Object frameListenerKey;
    private static final Object idKey;
    private static final Method attrMethod;
    private static final Method pathMethod;
    private static final Method methodNameMethod;
    private static final Method statusMethod;
    private static final Method headerGetMethod;
    private static final Constructor<?> asciiStringConstructor;
    private static String[] cachedScriptSpecs;
    private static RequestResolverScript[] cachedScripts;

    static {
        // All lookups share one try block, so when one throws, members resolved before it keep
        // their values and those after it stay null.
        ProbeClass plistener = null, pclienlistener = null;
        Field listener = null;
        Method connection = null, newKey = null, isServer = null, stream = null, getProperty = null, setProperty = null;
        Object property = null, id = null;
        Method path = null;
        Method methodName = null;
        Method status = null;
        Method headerGet = null;
        Method attr = null;
        Constructor<?> asciiString = null;
        try {
            Class<?> clazz = Class.forName("io.netty.handler.codec.http2.DefaultHttp2ConnectionDecoder");
            listener = clazz.getDeclaredField("listener");
            listener = ReflectionHelper.makeAccessible(listener);
            connection = clazz.getMethod("connection");
            clazz = Class.forName("io.netty.handler.codec.http2.Http2Connection");
            newKey = clazz.getMethod("newKey");
            isServer = clazz.getMethod("isServer");
            stream = clazz.getMethod("stream", int.class);
            clazz = Class.forName("io.netty.handler.codec.http2.Http2Connection$PropertyKey");
            Class<?> streamClass = Class.forName("io.netty.handler.codec.http2.Http2Stream");
            getProperty = streamClass.getMethod("getProperty", clazz);
            setProperty = streamClass.getMethod("setProperty", clazz, Object.class);
            Class<?> attrKeyClass = Class.forName("io.netty.util.AttributeKey");
            property = NettyHelper.newAttributeKey(attrKeyClass, frameListenerAttrName);
            id = NettyHelper.newAttributeKey(attrKeyClass, "__ejt_zendeno_id");
            Class<?> http2HeadersClass = Class.forName("io.netty.handler.codec.http2.Http2Headers");
            path = http2HeadersClass.getMethod("path");
            methodName = http2HeadersClass.getMethod("method");
            status = http2HeadersClass.getMethod("status");
            headerGet = http2HeadersClass.getMethod("get", Object.class);
            // attr is searched through AttributeMap and its supertypes; a null result becomes an
            // exception so the failure is reported through handleThrowable.
            attr = ReflectionHelper.findMethodWithSupers(Class.forName("io.netty.util.AttributeMap"), "attr",
                    attrKeyClass).method;
            if (attr == null) {
                throw new RuntimeException("attr method not found");
            }
            Class<?> listenerClass = Class.forName("io.netty.handler.codec.http2.Http2FrameListener");
            // Proxy classes are generated only when Http2FrameListener is an interface; otherwise
            // both stay null and installFrameListener does nothing.
            if (listenerClass.isInterface()) {
                plistener = ProbeClassBuilder.createProxyClass(listenerClass,
                        "com/jprofiler/agent/callee/NettyHttp2FrameListener", true, ProxyModifier.FINAL,
                        ProxyModifier.MUTABLE, ProxyModifier.FINAL, false);
                // The client variant differs from the server one only in its two middle modifiers,
                // NONE and NONE instead of MUTABLE and FINAL.
                pclienlistener = ProbeClassBuilder.createProxyClass(listenerClass,
                        "com/jprofiler/agent/callee/NettyHttp2FrameListenerClient", true, ProxyModifier.FINAL,
                        ProxyModifier.NONE, ProxyModifier.NONE, false);
            }
            // AsciiString(CharSequence) is used to convert String header names for headers that
            // isGrpcHeaders matches.
            asciiString = Class.forName("io.netty.util.AsciiString").getConstructor(CharSequence.class);
        } catch (Throwable ex) {
            ProbeHandler.handleThrowable(ex);
        }
        listenerField = listener;
        connectionMethod = connection;
        newKeyMethod = newKey;
        isServerMethod = isServer;
        streamMethod = stream;
        getPropertyMethod = getProperty;
        setPropertyMethod = setProperty;
        frameListenerKey = property;
        idKey = id;
        attrMethod = attr;
        pathMethod = path;
        methodNameMethod = methodName;
        statusMethod = status;
        headerGetMethod = headerGet;
        frameListenerClientProbeClass = pclienlistener;
        frameListenerProbeClass = plistener;
        asciiStringConstructor = asciiString;
    }

    @Override
    public void setStreamProperty(AsyncPayloadHolder threadHandler, Object stream, Object v) {
        try {
            if (setPropertyMethod == null) {
                return;
            }
            // The value from the holder's __ejt_getData is passed as the
            // Http2Connection.PropertyKey, so the holder must carry a key that belongs to the
            // stream's connection.
            setPropertyMethod.invoke(stream, threadHandler.__ejt_getData(), v);
        } catch (Throwable ex) {
            ProbeHandler.handleThrowable(ex);
        }
    }

    @Override
    public Object getStreamProperty(AsyncPayloadHolder threadHandler, Object stream) {
        try {
            if (getPropertyMethod == null) {
                return null;
            }
            // Reads with the same holder-supplied key as setStreamProperty; returns null when the
            // getter is missing or the call throws.
            return getPropertyMethod.invoke(stream, threadHandler.__ejt_getData());
        } catch (Throwable ex) {
            ProbeHandler.handleThrowable(ex);
            return null;
        }
    }

    @Override
    public CharSequence getRequestPath(Object headers) {
        try {
            if (pathMethod == null) {
                return null;
            }
            return (CharSequence) pathMethod.invoke(headers, ReflectionHelper.NO_ARGS);
        } catch (Throwable ex) {
            ProbeHandler.handleThrowable(ex);
            return null;
        }
    }

    @Override
    public String getRequestMethod(Object headers) {
        try {
            if (methodNameMethod == null) {
                // "GET" is the fallback for a missing lookup, a null method value and a failing
                // call alike.
                return "GET";
            }
            Object method = methodNameMethod.invoke(headers, ReflectionHelper.NO_ARGS);
            return method == null ? "GET" : method.toString();
        } catch (Throwable ex) {
            ProbeHandler.handleThrowable(ex);
            return "GET";
        }
    }

    @Override
    public String getHeaderWithSharedArgs(Object headersObj, Object[] args) {
        // For other header classes the caller's array is passed to get unchanged.
        if (isGrpcHeaders(headersObj)) {
            // the passed array is shared, so the converted key is cached in a separate array
            Object[] cachedArgs = cachedHeaderArgs;
            // A new array is built only when there is no usable cache; after that the cached array
            // replaces args, so the shared array passed in is never written.
            if (cachedArgs == null || cachedArgs.length != 1 || cachedArgs[0] == null) {
                cachedArgs = new Object[]{toAsciiString(args[0])};
                cachedHeaderArgs = cachedArgs;
            }
            args = cachedArgs;
        }
        return invokeHeaderGet(headersObj, args);
    }

    @Override
    public String getHeader(Object headers, Object[] args) {
        if (isGrpcHeaders(headers)) {
            // Unlike the shared variant, this writes the converted key back into the caller's
            // array.
            args[0] = toAsciiString(args[0]);
        }
        return invokeHeaderGet(headers, args);
    }

    private Object toAsciiString(Object args0) {
        // Only String keys are converted; other CharSequence values, and keys whose conversion
        // throws, pass through as given.
        if (args0 instanceof String) {
            try {
                return asciiStringConstructor.newInstance(args0);
            } catch (Exception ex) {
                ProbeHandler.handleThrowable(ex);
                return args0;
            }
        }
        return args0;
    }

    private boolean isGrpcHeaders(Object headers) {
        // Matches by a substring of the class name, and is false when the AsciiString constructor
        // was not resolved, so toAsciiString is only reached with a constructor available.
        return asciiStringConstructor != null && headers != null &&
                headers.getClass().getName().contains("GrpcHttp2HeadersUtils");
    }

    private static String invokeHeaderGet(Object headers, Object[] args) {
        try {
            if (headerGetMethod == null) {
                return null;
            }
            // Http2Headers.get yields a CharSequence, which is turned into a String; an absent
            // header stays null.
            CharSequence value = (CharSequence) headerGetMethod.invoke(headers, args);
            return value == null ? null : value.toString();
        } catch (Throwable ex) {
            ProbeHandler.handleThrowable(ex);
            return null;
        }
    }

    @Override
    public CharSequence getStatus(Object headers) {
        try {
            if (statusMethod == null) {
                return null;
            }
            return (CharSequence) statusMethod.invoke(headers, ReflectionHelper.NO_ARGS);
        } catch (Throwable ex) {
            ProbeHandler.handleThrowable(ex);
            return null;
        }
    }

    @Override
    public Object getStream(AsyncPayloadHolder threadHandler, int streamId) {
        try {
            if (streamMethod == null) {
                return null;
            }
            // The holder's payload is used as the Http2Connection on which stream(int) is called.
            return streamMethod.invoke(threadHandler.__ejt_getPayload(), streamId);
        } catch (Throwable ex) {
            ProbeHandler.handleThrowable(ex);
            return null;
        }
    }

    @Override
    public AtomicReference getIdReference(Object x) {
        // x must implement AttributeMap; the attribute's AtomicReference is returned, or null when
        // attr is unavailable or the call fails.
        return readAttribute(x, idKey);
    }

    private AtomicReference getFrameListenerAttr(Object send) {
        return readAttribute(send, frameListenerKey);
    }

    @SuppressWarnings("unchecked")
    private AtomicReference readAttribute(Object send, Object key) {
        try {
            if (attrMethod == null) {
                return null;
            }
            return (AtomicReference) attrMethod.invoke(send, key);
        } catch (Throwable ex) {
            ProbeHandler.handleThrowable(ex);
            return null;
        }
    }

    @Override
    public Object wrapFrameListener(Object listener, Object reader) {
        try {
            // listener is a DefaultHttp2ConnectionDecoder, whose listener field is read. A reader
            // that is already an AsyncPayloadHolder is returned as is, so no proxy is made a
            // proxy's delegate.
            if (listener == null || listenerField == null ||
                    reader instanceof AsyncPayloadHolder) {
                return reader;
            }
            Object methodSpy = listenerField.get(listener);
            // If installFrameListener put a proxy into the decoder, the reader becomes its
            // delegate and the proxy is returned in its place. Any other field value leaves the
            // reader unwrapped.
            if (methodSpy instanceof AsyncPayloadHolder) {
                ((AsyncPayloadHolder) methodSpy).__ejt_setDelegate(reader);
                return methodSpy;
            }
        } catch (Throwable ex) {
            ProbeHandler.handleThrowable(ex);
        }
        return reader;
    }

    @Override
    public void installFrameListener(Object send, Object listener, Object holder, boolean realHeaders) {
        if (frameListenerProbeClass != null) {
            try {
                // The listener argument is the decoder, because both connection() and the listener
                // field belong to DefaultHttp2ConnectionDecoder.
                Object connection = connectionMethod.invoke(listener, ReflectionHelper.NO_ARGS);
                AsyncPayloadHolder newListener;
                // Server connections get a proxy bound to a fresh property key from newKey, and it
                // is stored in the channel attribute only when realHeaders is true. Client
                // connections get a proxy with no key.
                if (Boolean.TRUE.equals(isServerMethod.invoke(connection, ReflectionHelper.NO_ARGS))) {
                    Object key = newKeyMethod.invoke(connection, ReflectionHelper.NO_ARGS);
                    newListener = frameListenerProbeClass.create(holder, connection, key, 0);
                    if (realHeaders) {
                        registerFrameListener(send, newListener);
                    }
                } else {
                    newListener = frameListenerClientProbeClass.create(holder, connection, null, 0);
                }
                // Overwriting the decoder's listener field is what lets wrapFrameListener find the
                // proxy later.
                listenerField.set(listener, newListener);
            } catch (Throwable ex) {
                ProbeHandler.handleThrowable(ex);
            }
        }
    }

    @Override
    public void registerFrameListener(Object send, AsyncPayloadHolder aph) {
        // The data2 marker is set even when the attribute cannot be read, so the holder is flagged
        // whether or not it is stored.
        aph.__ejt_setData2(Boolean.TRUE);
        AtomicReference ref = getFrameListenerAttr(send);
        if (ref != null) {
            ref.set(aph);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public AsyncPayloadHolder getFrameListener(Object send) {
        AtomicReference ref = getFrameListenerAttr(send);
        // Null both when attr is unavailable and when the attribute holds nothing yet.
        return ref != null
                ? (AsyncPayloadHolder) ref.get()
                : null;
    }

    @Override
    public com.zendeno.api.agent.HttpRequest createHttpRequest(HttpRequestFactoryBuilder builder,
                                                                 Object threadHandler, Object headers, String uri) {
        // The headers argument is not forwarded; this context is passed, so the builder reads
        // request data back through it.
        return builder.createHttp2Request(this, threadHandler, uri);
    }

    @Override
    public Object getHeaders(Object send) {
        // For HTTP/2 the object passed as send is itself the headers object, so it is returned
        // unchanged.
        return send;
    }

    @Override
    public RequestResolverScript[] getResolverScripts(String[] sourceCode) {
        // The cache compares by reference. Passing the same array object reuses the loaded
        // scripts, while a different array, even with equal contents, reloads them with this
        // class's loader and replaces the cache.
        if (cachedScriptSpecs != sourceCode) {
            RequestResolverScript[] scripts = ServletProbe.loadScripts(sourceCode,
                    NettyHttp2LoaderContextImpl.class.getClassLoader());
            cachedScriptSpecs = sourceCode;
            cachedScripts = scripts;
            return scripts;
        } else {
            return cachedScripts;
        }
    }
}
