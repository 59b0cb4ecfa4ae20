/*
 * Reads HTTP/1 request and response data from Netty objects purely by reflection, so nothing here
 * links against Netty at compile time. The constructor resolves the Netty classes and accessor
 * methods once. Where Netty has two names for an accessor, it tries the short name first and then
 * the get-prefixed one. Each accessor method checks the Method it needs and returns a fallback
 * (null, "GET" or 0) instead of throwing, and any exception is handed to ProbeHandler.
 * getHeaderObject yields the headers object that getHeader then queries, and getRequestObject
 * hands this accessor to a factory that builds the agent's request from it.
 */
package com.zendeno.agent.callee.context;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.delegate.Http1Accessor;
import com.zendeno.agent.probe.delegate.HttpAccessor;
import com.zendeno.agent.util.reflect.ReflectionHelper;
import com.zendeno.api.agent.HttpRequest;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

public class NettyHttp1LoaderContextImpl implements Http1Accessor {
    /**
     * Built during class initialization, so the reflective lookups run at that moment against
     * whatever Netty classes this class's loader can see.
     */
    public static final NettyHttp1LoaderContextImpl INSTANCE = new NettyHttp1LoaderContextImpl();


    /**
     * Null when Netty's HttpRequest cannot be loaded; in that case no other lookup is attempted
     * and every field stays null.
     */
    private final Class requestClass;
    private final Class lastHttpContentClass;
    private final Class httpResponseClass;
    /**
     * AttributeKey obtained through NettyHelper for the name "__ejt_zendeno_id", the same name
     * NettyHttp2LoaderContextImpl uses for attributeKeyHttp1.
     */
    private final Object attributeKey;
    private final Method uriMethod;
    private final Method attrMethod;
    private final Method statusMethod;
    private final Method codeMethod;
    private final Method methodMethod;
    private final Method headersMethod;
    private final Method getHeaderValueMethod;


    public NettyHttp1LoaderContextImpl() {
        Class requestClass = null;
        Class lastHttpContentClass = null;
        Class httpResponseClass = null;
        Object attributeKey = null;
        Method uriMethod = null;
        Method attrMethod = null;
        Method statusMethod = null;
        Method codeMethod = null;
        Method methodMethod = null;
        Method headersMethod = null;
        Method getHeaderValueMethod = null;
        try {
            // A missing HttpRequest is swallowed without reporting, and it gates all later
            // lookups.
            requestClass = Class.forName("io.netty.handler.codec.http.HttpRequest");
        } catch (Throwable t) {
            // ignore
        }
        if (requestClass != null) {
            // All remaining lookups share one try, so the first failure leaves that field and
            // every later one null. For example, if HttpHeaders.get(String) is missing,
            // attributeKey and attrMethod stay null, so getAttributeHttp1 returns null while
            // getPath still works.
            try {
                lastHttpContentClass =
                    Class.forName("io.netty.handler.codec.http.LastHttpContent");
                httpResponseClass =
                    Class.forName("io.netty.handler.codec.http.HttpResponse");
                // findMethod reports absence through a null .method rather than an exception;
                // throwing when neither status() nor getStatus() exists skips all later lookups.
                statusMethod =
                    ReflectionHelper.findMethod(httpResponseClass, "status").method;
                if (statusMethod == null) {
                    statusMethod =
                        ReflectionHelper.findMethod(httpResponseClass, "getStatus").method;
                    if (statusMethod == null) {
                        throw new RuntimeException("status method not found");
                    }
                }
                Class httpResponseStatus =
                    Class.forName("io.netty.handler.codec.http.HttpResponseStatus");
                // getMethod throws NoSuchMethodException if code() is absent, which lands in the
                // shared catch.
                codeMethod =
                    Method.class.cast(httpResponseStatus.getMethod("code"));

                uriMethod =
                    ReflectionHelper.findMethod(requestClass, "uri").method;
                if (uriMethod == null) {
                    uriMethod =
                        ReflectionHelper.findMethod(requestClass, "getUri").method;
                    if (uriMethod == null) {
                        throw new RuntimeException("uri method not found");
                    }
                }
                methodMethod =
                    ReflectionHelper.findMethod(requestClass, "method").method;
                if (methodMethod == null) {
                    methodMethod =
                        (ReflectionHelper.findMethod(requestClass, "getMethod").method);
                    if (methodMethod == null) {
                        throw new RuntimeException("method method not found");
                    }
                }
                Class httpMessage =
                    Class.forName("io.netty.handler.codec.http.HttpMessage");
                headersMethod =
                    Method.class.cast(httpMessage.getMethod("headers"));
                Class httpHeaders =
                    Class.forName("io.netty.handler.codec.http.HttpHeaders");
                getHeaderValueMethod =
                    Method.class.cast(httpHeaders.getMethod("get", String.class));
                Class attributeKeyClass =
                    Class.forName("io.netty.util.AttributeKey");
                attributeKey =
                    NettyHelper.getAttributeKey(attributeKeyClass, "__ejt_zendeno_id");
                Class attributeMapClass =
                    Class.forName("io.netty.util.AttributeMap");
                // attr is looked up with AttributeKey as its parameter type, which matches the
                // attributeKey argument used in getAttributeHttp1.
                attrMethod =
                    ReflectionHelper.findMethod(attributeMapClass, "attr", attributeKeyClass).method;
                if (attrMethod == null) {
                    throw new RuntimeException("attr method not found");
                }
            } catch (Throwable t) {
                ProbeHandler.handleThrowable(t);
            }
        }
        // Locals are copied into the final fields after the try, so each final field is assigned
        // exactly once even when a lookup failed part way.
        this.requestClass = requestClass;
        this.lastHttpContentClass = lastHttpContentClass;
        this.httpResponseClass = httpResponseClass;
        this.attributeKey = attributeKey;
        this.uriMethod = uriMethod;
        this.attrMethod = attrMethod;
        this.statusMethod = statusMethod;
        this.codeMethod = codeMethod;
        this.methodMethod = methodMethod;
        this.headersMethod = headersMethod;
        this.getHeaderValueMethod = getHeaderValueMethod;
    }

    /**
     * Calls attr(attributeKey) on the given attribute map and casts the returned attribute to
     * AtomicReference; if the cast or call fails, the error is reported and null is returned.
     */
    public AtomicReference getAttributeHttp1(Object object) {
        try {
            if (attrMethod == null) {
                return null;
            }
            return AtomicReference.class.cast(attrMethod.invoke(object, attributeKey));
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        return null;
    }

    public String getPath(Object request) {
        try {
            if (uriMethod == null) {
                return null;
            }
            Object o = uriMethod.invoke(request, ReflectionHelper.NO_ARGS);
            if (!(o instanceof String)) {
                return null;
            }
            String uri = String.class.cast(o);
            // Origin-form values such as "/a/b?x=1" are returned unchanged, query included.
            if (!uri.startsWith("http")) {
                return uri;
            }
            // absolute URI: skip scheme and host, keep the path
            int start = uri.indexOf('/', 5);
            // With no slash after position 5, there is no "//" authority, so the value is returned
            // whole.
            if (start <= 0) {
                return uri;
            }
            start = uri.indexOf('/', start + 1);
            if (start <= 0) {
                return uri;
            }
            start = uri.indexOf('/', start + 1);
            if (start <= 0) {
                return "/";
            }
            return uri.substring(start);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        return null;
    }

    /**
     * The method name is the toString() of the returned method object. A missing lookup, a null
     * result or an exception all yield "GET".
     */
    public String getMethod(Object request) {
        try {
            if (methodMethod == null) {
                return "GET";
            }
            Object o = methodMethod.invoke(request, ReflectionHelper.NO_ARGS);
            if (o == null) {
                return "GET";
            }
            return o.toString();
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        return "GET";
    }

    /**
     * parameters go straight to HttpHeaders.get(String), so the caller must pass a one-element
     * array holding the header name. An absent header gives null, and a wrong argument count is
     * reported and gives null.
     */
    public String getHeader(Object headers, Object[] parameters) {
        try {
            if (getHeaderValueMethod == null) {
                return null;
            }
            return String.class.cast(getHeaderValueMethod.invoke(headers, parameters));
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        return null;
    }

    /**
     * False whenever Netty was not found, so the other accessors are only reached with Netty
     * messages when callers check this first.
     */
    public boolean isRequest(Object msg) {
        return (requestClass != null) && requestClass.isInstance(msg);
    }

    public boolean isLastHttpContent(Object msg) {
        return (lastHttpContentClass != null)
           && lastHttpContentClass.isInstance(msg);
    }

    public boolean isHttpResponse(Object msg) {
        return (httpResponseClass != null)
            && httpResponseClass.isInstance(msg);
    }

    /**
     * Only codeMethod is checked, because statusMethod is resolved earlier in the same try and is
     * non-null whenever codeMethod is. The code is read in two steps, status() then code(), and
     * the boxed int is unboxed, e.g. 404. A result of 0 means unknown.
     */
    public int getStatusCode(Object msg) {
        try {
            if (codeMethod == null) {
                return 0;
            }
            Object status = statusMethod.invoke(msg, ReflectionHelper.NO_ARGS);
            if (status == null) {
                return 0;
            }
            Object code = codeMethod.invoke(status, ReflectionHelper.NO_ARGS);
            return Integer.class.cast(code);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
            return 0;
        }
    }

    /**
     * Passes this accessor so the factory can call back into getHeader, getPath and getMethod. The
     * context is forwarded, unlike the HTTP/2 variant.
     */
    public HttpRequest getRequestObject(HttpAccessor.RequestFactory factory,
                                        Object headers,
                                        Object context,
                                        String sessionId) {
        return factory.createRequest(this, headers, context, sessionId);
    }

    /**
     * Returns the message's HttpHeaders, the object getHeader expects as its first argument, or
     * null on failure.
     */
    public Object getHeaderObject(Object message) {
        try {
            if (headersMethod == null) {
                return null;
            }
            return headersMethod.invoke(message, ReflectionHelper.NO_ARGS);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        return null;
    }
}
