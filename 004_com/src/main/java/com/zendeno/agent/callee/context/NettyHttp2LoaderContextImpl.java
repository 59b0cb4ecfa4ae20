/*
 * Gives reflective access to Netty HTTP/2 objects: header fields of Http2Headers, per-stream
 * properties on Http2Stream, channel attributes, and replacement of the frame listener inside
 * DefaultHttp2ConnectionDecoder with a generated proxy. The constructor resolves everything in one
 * try, so a failure leaves that field and all later ones null and is reported to ProbeHandler.
 * Accessors then return null or "GET", or do nothing. wrapFrameListener builds a server or client
 * proxy depending on the connection's isServer() and writes it into the decoder's listener field.
 * On the server side it may also store the proxy in a channel attribute, which
 * getWrapperFromContext reads back. setProperty and getProperty take the property key from a
 * PayloadAccessor's __ejt_getData(), and getStream calls stream(id) on its __ejt_getPayload().
 */
package com.zendeno.agent.callee.context;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.delegate.Http2Accessor;
import com.zendeno.agent.probe.delegate.HttpAccessor;
import com.zendeno.agent.probe.instrument.FrameListenerFactory;
import com.zendeno.agent.probe.instrument.PayloadAccessor;
import com.zendeno.agent.probe.instrument.ProxyGenerator;
import com.zendeno.agent.util.reflect.HttpConstants;
import com.zendeno.agent.util.reflect.MethodLookup;
import com.zendeno.api.agent.HttpRequest;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

public class NettyHttp2LoaderContextImpl implements Http2Accessor {

    /**
     * Attribute name under which the server-side listener proxy is stored per channel.
     */
    private static final String ATTRIBUTE_NAME_FRAME_LISTENER = "__ejt_zendeno_frame_listener";

    public static final NettyHttp2LoaderContextImpl INSTANCE = new NettyHttp2LoaderContextImpl();

    /**
     * Server and client proxy factories. They are assigned last in the try, so a non-null
     * frameListenerFactory means every reflective member used by wrapFrameListener was resolved.
     */
    private final FrameListenerFactory frameListenerFactory;
    private final FrameListenerFactory frameListenerFactoryClient;
    /**
     * Made accessible in the constructor so wrapFrameListener can overwrite the decoder's listener
     * with the proxy.
     */
    private final Field listenerField;
    private final Method connectionMethod;
    private final Method newKeyMethod;
    private final Method isServerMethod;
    private final Method streamMethod;
    private final Method getPropertyMethod;
    private final Method setPropertyMethod;
    private final Object attributeKeyListener;
    private final Object attributeKeyHttp1;
    private final Method attrMethod;
    private final Method pathMethod;
    private final Method methodMethod;
    private final Method statusMethod;
    private final Method getMethod;

    public NettyHttp2LoaderContextImpl() {
        FrameListenerFactory frameListenerFactory = null;
        FrameListenerFactory frameListenerFactoryClient = null;
        Field listenerField = null;
        Method connectionMethod = null;
        Method newKeyMethod = null;
        Method isServerMethod = null;
        Method streamMethod = null;
        Method getPropertyMethod = null;
        Method setPropertyMethod = null;
        Object attributeKeyListener = null;
        Object attributeKeyHttp1 = null;
        Method attrMethod = null;
        Method pathMethod = null;
        Method methodMethod = null;
        Method statusMethod = null;
        Method getMethod = null;
        try {
            Class defaultConnectionDecoder =
                Class.forName("io.netty.handler.codec.http2.DefaultHttp2ConnectionDecoder");
            listenerField = MethodLookup.makeAccessible(
                defaultConnectionDecoder.getDeclaredField("listener")
            );
            connectionMethod = defaultConnectionDecoder.getMethod("connection");
            Class http2Connection =
                Class.forName("io.netty.handler.codec.http2.Http2Connection");
            // newKey() allocates a fresh PropertyKey on the connection; one is created for every
            // server-side wrapFrameListener call.
            newKeyMethod = http2Connection.getMethod("newKey");
            isServerMethod = http2Connection.getMethod("isServer");
            streamMethod = http2Connection.getMethod("stream", int.class);
            Class propertyKeyClass = Class.forName("io.netty.handler.codec.http2.Http2Connection$PropertyKey");
            Class http2StreamClass =  Class.forName("io.netty.handler.codec.http2.Http2Stream");
            getPropertyMethod = http2StreamClass.getMethod("getProperty", propertyKeyClass);
            setPropertyMethod = http2StreamClass.getMethod("setProperty", propertyKeyClass, Object.class);
            Class attributeKeyClass =
                Class.forName("io.netty.util.AttributeKey");
            attributeKeyListener = NettyHelper.getAttributeKey(attributeKeyClass, ATTRIBUTE_NAME_FRAME_LISTENER);
            attributeKeyHttp1 = NettyHelper.getAttributeKey(attributeKeyClass, "__ejt_zendeno_id");
            Class headers = Class.forName("io.netty.handler.codec.http2.Http2Headers");
            pathMethod = headers.getMethod("path");
            methodMethod = headers.getMethod("method");
            statusMethod = headers.getMethod("status");
            getMethod = headers.getMethod("get", Object.class);
            Class attributeMapClass =
                Class.forName("io.netty.util.AttributeMap");
            attrMethod =
                MethodLookup.findMethod(attributeMapClass, "attr", attributeKeyClass).method;
            if (attrMethod == null) {
                throw new RuntimeException("attr method not found");
            }
            Class listenerClass = Class.forName("io.netty.handler.codec.http2.Http2FrameListener");
            // If Http2FrameListener is not an interface, no proxy can be generated: both factories
            // stay null and wrapFrameListener does nothing.
            if (listenerClass.isInterface()) {
                frameListenerFactory = ProxyGenerator.getOrCreate(
                        listenerClass,
                        "com/jprofiler/agent/callee/NettyHttp2FrameListener",
                        true,
                        ProxyGenerator.AccessMode.FINAL,
                        ProxyGenerator.AccessMode.MUTABLE,
                        ProxyGenerator.AccessMode.FINAL
                );
                // The client factory's create call later passes null for the key argument, since
                // no stream property key is allocated on the client side.
                frameListenerFactoryClient = ProxyGenerator.getOrCreate(
                        listenerClass,
                        "com/jprofiler/agent/callee/NettyHttp2FrameListenerClient",
                        true,
                        ProxyGenerator.AccessMode.FINAL,
                        ProxyGenerator.AccessMode.NONE,
                        ProxyGenerator.AccessMode.NONE
                );
            }
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        this.listenerField = listenerField;
        this.connectionMethod = connectionMethod;
        this.newKeyMethod = newKeyMethod;
        this.isServerMethod = isServerMethod;
        this.streamMethod = streamMethod;
        this.getPropertyMethod = getPropertyMethod;
        this.setPropertyMethod = setPropertyMethod;
        this.attributeKeyListener = attributeKeyListener;
        this.attributeKeyHttp1 = attributeKeyHttp1;
        this.attrMethod = attrMethod;
        this.pathMethod = pathMethod;
        this.methodMethod = methodMethod;
        this.statusMethod = statusMethod;
        this.getMethod = getMethod;
        this.frameListenerFactoryClient = frameListenerFactoryClient;
        this.frameListenerFactory = frameListenerFactory;
    }

    /**
     * Stores id on the stream under the key held by payloadAccessor. It silently does nothing when
     * setProperty could not be resolved.
     */
    public void setProperty(PayloadAccessor payloadAccessor, Object stream, Object id) {
        try {
            if (setPropertyMethod != null) {
                setPropertyMethod.invoke(stream, payloadAccessor.__ejt_getData(), id);
            }
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
    }

    /**
     * Returns the value stored by setProperty under the same key, or null if none was set or the
     * lookup failed.
     */
    public Object getProperty(PayloadAccessor payloadAccessor, Object stream) {
        try {
            if (getPropertyMethod == null) {
                return null;
            }
            return getPropertyMethod.invoke(stream, payloadAccessor.__ejt_getData());
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        return null;
    }

    /**
     * Returns the ":path" pseudo-header as-is, query included, without the absolute-URI trimming
     * done for HTTP/1. It is null when the header is absent or the lookup failed.
     */
    public CharSequence getPath(Object headers) {
        try {
            if (pathMethod == null) {
                return null;
            }
            return CharSequence.class.cast(pathMethod.invoke(headers, HttpConstants.EMPTY_ARGS));
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        return null;
    }

    /**
     * Same fallback as HTTP/1: a missing lookup, a null value or an exception all yield "GET".
     */
    public String getMethod(Object headers) {
        try {
            if (methodMethod == null) {
                return "GET";
            }
            Object m = methodMethod.invoke(headers, HttpConstants.EMPTY_ARGS);
            if (m == null) {
                return "GET";
            }
            return m.toString();
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        return "GET";
    }

    /**
     * parameters are passed to Http2Headers.get(Object), so they must hold just the header name.
     * The CharSequence value is converted to String, and null is kept as null.
     */
    public String getHeader(Object headers, Object[] parameters) {
        try {
            if (getMethod == null) {
                return null;
            }
            CharSequence s = (CharSequence) getMethod.invoke(headers, parameters);
            if (s == null) {
                return null;
            }
            return s.toString();
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        return null;
    }

    /**
     * Returns the ":status" value as text, e.g. "200", without parsing it to a number.
     */
    public CharSequence getStatus(Object headers) {
        try {
            if (statusMethod == null) {
                return null;
            }
            return CharSequence.class.cast(statusMethod.invoke(headers, HttpConstants.EMPTY_ARGS));
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        return null;
    }

    /**
     * Expects __ejt_getPayload() to return the Http2Connection; the stream for id is looked up
     * there, or null is returned.
     */
    public Object getStream(PayloadAccessor payloadAccessor, int id) {
        try {
            if (streamMethod == null) {
                return null;
            }
            return streamMethod.invoke(payloadAccessor.__ejt_getPayload(), id);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        return null;
    }

    public AtomicReference getAttributeHttp1(Object context) {
        return getAttribute(context, attributeKeyHttp1);
    }

    private AtomicReference getAttributeListener(Object context) {
        return getAttribute(context, attributeKeyListener);
    }

    /**
     * Shared by both attribute keys; returns null if attr could not be resolved or the call or
     * cast fails.
     */
    private AtomicReference getAttribute(Object context, Object key) {
        try {
            if (attrMethod == null) {
                return null;
            }
            return AtomicReference.class.cast(attrMethod.invoke(context, key));
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        return null;
    }

    /**
     * Reads the decoder's connection and picks the proxy type from isServer(). parent goes in as
     * the first create argument and 0 as the method number. The proxy then replaces the decoder's
     * listener field, so later frames pass through it. shouldCreate only matters on the server
     * side, where it also publishes the proxy in the channel attribute.
     */
    public void wrapFrameListener(Object context, Object decoder, Object parent, boolean shouldCreate) {
        if (frameListenerFactory != null) {
            try {
                Object connection = connectionMethod.invoke(decoder, HttpConstants.EMPTY_ARGS);
                PayloadAccessor listener;
                if (Boolean.TRUE.equals(isServerMethod.invoke(connection, HttpConstants.EMPTY_ARGS))) {
                    Object newKey = newKeyMethod.invoke(connection, HttpConstants.EMPTY_ARGS);
                    listener = frameListenerFactory.create(parent, connection, newKey, 0);
                    if (shouldCreate) {
                        setWrapperAttribute(context, listener);
                    }
                } else {
                    listener = frameListenerFactoryClient.create(parent, connection, null, 0);
                }
                listenerField.set(decoder, listener);
            } catch (Throwable t) {
                ProbeHandler.handleThrowable(t);
            }
        }
    }

    /**
     * The flag is set before the wrapper is published. When the attribute cannot be obtained, only
     * the flag is set.
     */
    public void setWrapperAttribute(Object context, PayloadAccessor wrapper) {
        wrapper.__ejt_setData2(Boolean.TRUE);
        AtomicReference attribute = getAttributeListener(context);
        if (attribute != null) {
            attribute.set(wrapper);
        }
    }

    /**
     * Null when the attribute is unavailable or empty. Unlike the other accessors, a
     * ClassCastException from a non-PayloadAccessor value is not caught here.
     */
    public PayloadAccessor getWrapperFromContext(Object __ejt_object) {
        AtomicReference atomicReference = getAttributeListener(__ejt_object);
        if (atomicReference != null) {
            Object o = atomicReference.get();
            return PayloadAccessor.class.cast(o);
        }
        return null;
    }

    public HttpRequest getRequestObject(HttpAccessor.RequestFactory factory,
                                        Object headers,
                                        Object context,
                                        String sessionId) {
        // The context argument is not forwarded; the factory receives only headers and sessionId.
        return factory.createRequest(this, headers, sessionId);
    }

    public Object getHeaderObject(Object message) {
        // The message itself serves as the header object passed to getHeader.
        return message;
    }
}
