/*
 * Adapts Netty HTTP/1 request and response messages to the agent's HttpRequestContext through
 * reflection resolved once in the static initializer. It recognises requests, last content chunks
 * and responses, and reads the URI path, method, headers and status code. It also exposes the
 * request's id attribute as an AtomicReference. When a lookup fails, the accessors fall back to
 * null, "GET", 0 or false instead of throwing.
 */
package com.zendeno.agent.callee.context.netty;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.impl.http.HttpRequestContext;
import com.zendeno.agent.probe.impl.http.HttpRequestFactory.HttpRequestFactoryBuilder;
import com.zendeno.agent.probe.servlet.request.ServletProbe;
import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.agent.util.reflect.ReflectionHelper;
import com.zendeno.api.agent.HttpRequest;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings("unused")
public class NettyHttp1LoaderContextImpl implements HttpRequestContext {
    public static final NettyHttp1LoaderContextImpl INSTANCE = new NettyHttp1LoaderContextImpl();

    /**
     * Stays null when HttpRequest is absent or a later lookup fails, which makes the matching
     * is-checks return false.
     */
    private static final Class<?> httpRequestClass;
    private static final Class<?> lastHttpContentClass;
    private static final Class<?> httpResponseClass;
    private static final Object attrKey;
    private static final Method uriMethod;
    private static final Method attrMethod;
    private static final Method statusMethod;
    private static final Method statusCodeMethod;
    private static final Method methodNameMethod;
    private static final Method headersMethod;
    private static final Method headerGetMethod;
    private static String[] cachedScriptSpecs;
    private static RequestResolverScript[] cachedScripts;

    static {
        Class<?> httpRequest = null;
        Class<?> lastHttpContent = null, httpResponse = null;
        Object key = null;
        Method uri = null, attr = null, status = null, statusCode = null, methodName = null, headers = null,
                headerGet = null;
        // HttpRequest is probed on its own, and its absence is ignored silently. That skips every
        // other lookup without reporting anything when the HTTP/1 codec is not on the class path.
        try {
            httpRequest = Class.forName("io.netty.handler.codec.http.HttpRequest");
        } catch (Throwable ignored) {
        }
        if (httpRequest != null) {
            try {
                lastHttpContent = Class.forName("io.netty.handler.codec.http.LastHttpContent");
                httpResponse = Class.forName("io.netty.handler.codec.http.HttpResponse");
                // Each accessor tries the short name first and then the get-prefixed one; when
                // neither exists, the exception reports the failure and later lookups stay null.
                status = ReflectionHelper.findMethodWithSupers(httpResponse, "status").method;
                if (status == null) {
                    status = ReflectionHelper.findMethodWithSupers(httpResponse, "getStatus").method;
                    if (status == null) {
                        throw new RuntimeException("status method not found");
                    }
                }
                statusCode = Class.forName("io.netty.handler.codec.http.HttpResponseStatus").getMethod("code");
                uri = ReflectionHelper.findMethodWithSupers(httpRequest, "uri").method;
                if (uri == null) {
                    uri = ReflectionHelper.findMethodWithSupers(httpRequest, "getUri").method;
                    if (uri == null) {
                        throw new RuntimeException("uri method not found");
                    }
                }
                methodName = ReflectionHelper.findMethodWithSupers(httpRequest, "method").method;
                if (methodName == null) {
                    methodName = ReflectionHelper.findMethodWithSupers(httpRequest, "getMethod").method;
                    if (methodName == null) {
                        throw new RuntimeException("method method not found");
                    }
                }

                headers = Class.forName("io.netty.handler.codec.http.HttpMessage").getMethod("headers");
                // get takes a String name, so the args given to getHeader must hold one String
                // key.
                headerGet = Class.forName("io.netty.handler.codec.http.HttpHeaders").getMethod("get", String.class);

                Class<?> attrKeyClass = Class.forName("io.netty.util.AttributeKey");
                // The HTTP/2 context builds its own key with the same name through NettyHelper.
                key = NettyHelper.newAttributeKey(attrKeyClass, "__ejt_zendeno_id");
                attr = ReflectionHelper.findMethodWithSupers(Class.forName("io.netty.util.AttributeMap"), "attr",
                        attrKeyClass).method;
                if (attr == null) {
                    throw new RuntimeException("attr method not found");
                }
            } catch (Throwable ex) {
                ProbeHandler.handleThrowable(ex);
            }
        }
        httpRequestClass = httpRequest;
        lastHttpContentClass = lastHttpContent;
        httpResponseClass = httpResponse;
        attrKey = key;
        uriMethod = uri;
        attrMethod = attr;
        statusMethod = status;
        statusCodeMethod = statusCode;
        methodNameMethod = methodName;
        headersMethod = headers;
        headerGetMethod = headerGet;
    }

    @SuppressWarnings("unchecked")
    @Override
    public AtomicReference getIdReference(Object httpRequest) {
        try {
            if (attrMethod == null) {
                return null;
            }
            // Returns the request's AtomicReference for attrKey, or null when attr is unavailable
            // or the call fails.
            return (AtomicReference) attrMethod.invoke(httpRequest, attrKey);
        } catch (Throwable ex) {
            ProbeHandler.handleThrowable(ex);
            return null;
        }
    }

    @Override
    public String getRequestPath(Object httpRequest) {
        try {
            if (uriMethod == null) {
                return null;
            }
            Object uri = uriMethod.invoke(httpRequest, ReflectionHelper.NO_ARGS);
            // A missing or non-String URI yields null.
            if (!(uri instanceof String)) {
                return null;
            }
            String s = (String) uri;
            // Relative URIs are returned as is. For an absolute one, the search from index 5 finds
            // the slashes of "//" after both "http:" and "https:", and then the slash after the
            // host.
            if (!s.startsWith("http")) {
                return s;
            }
            // absolute URI: skip scheme and host
            int i = s.indexOf('/', 5);
            if (i <= 0) {
                // A URI starting with "http" but lacking the two slashes of "//" is returned
                // whole.
                return s;
            }
            i = s.indexOf('/', i + 1);
            if (i <= 0) {
                return s;
            }
            i = s.indexOf('/', i + 1);
            if (i <= 0) {
                return "/";
            }
            return s.substring(i);
        } catch (Throwable ex) {
            ProbeHandler.handleThrowable(ex);
            return null;
        }
    }

    @Override
    public String getRequestMethod(Object fullRequest) {
        try {
            if (methodNameMethod == null) {
                return "GET";
            }
            Object method = methodNameMethod.invoke(fullRequest, ReflectionHelper.NO_ARGS);
            return method == null ? "GET" : method.toString();
        } catch (Throwable ex) {
            ProbeHandler.handleThrowable(ex);
            return "GET";
        }
    }

    @Override
    public String getHeaderWithSharedArgs(Object headers, Object[] args) {
        // HTTP/1 needs no key conversion, so the shared and non-shared paths are identical and
        // args is passed on unchanged.
        return getHeader(headers, args);
    }

    @Override
    public String getHeader(Object headers, Object[] args) {
        try {
            if (headerGetMethod == null) {
                return null;
            }
            // HttpHeaders.get(String) returns a String, or null for an absent header.
            return (String) headerGetMethod.invoke(headers, args);
        } catch (Throwable ex) {
            ProbeHandler.handleThrowable(ex);
            return null;
        }
    }

    @Override
    public boolean isHttpRequest(Object messageObj) {
        return httpRequestClass != null && httpRequestClass.isInstance(messageObj);
    }

    @Override
    public boolean isLastHttpContent(Object messageObj) {
        return lastHttpContentClass != null && lastHttpContentClass.isInstance(messageObj);
    }

    @Override
    public boolean isHttpResponse(Object messageObj) {
        return httpResponseClass != null && httpResponseClass.isInstance(messageObj);
    }

    @Override
    public int getStatusCode(Object httpResponse) {
        try {
            if (statusCodeMethod == null) {
                // statusCodeMethod is resolved after statusMethod in the same try, and a missing
                // status throws before that. So a non-null statusCodeMethod means statusMethod was
                // found too.
                return 0;
            }
            Object status = statusMethod.invoke(httpResponse, ReflectionHelper.NO_ARGS);
            if (status == null) {
                return 0;
            }
            // code() is unboxed to the int status; 0 is the fallback for every failure.
            return (Integer) statusCodeMethod.invoke(status, ReflectionHelper.NO_ARGS);
        } catch (Throwable ex) {
            ProbeHandler.handleThrowable(ex);
            return 0;
        }
    }

    @Override
    public HttpRequest createHttpRequest(HttpRequestFactoryBuilder builder, Object threadHandler, Object httpRequest,
                                         String uri) {
        // The request object itself is forwarded with this context, so the builder can read
        // headers through getHeaders.
        return builder.createHttp1Request(this, threadHandler, httpRequest, uri);
    }

    @Override
    public Object getHeaders(Object httpRequest) {
        try {
            if (headersMethod == null) {
                return null;
            }
            // The returned HttpHeaders object is what getHeader and getHeaderWithSharedArgs expect
            // as their headers argument.
            return headersMethod.invoke(httpRequest, ReflectionHelper.NO_ARGS);
        } catch (Throwable ex) {
            ProbeHandler.handleThrowable(ex);
            return null;
        }
    }

    @Override
    public RequestResolverScript[] getResolverScripts(String[] sourceCode) {
        // The cache compares by reference. Passing the same array object reuses the loaded
        // scripts, while any other array reloads them with this class's loader.
        if (cachedScriptSpecs != sourceCode) {
            RequestResolverScript[] scripts = ServletProbe.loadScripts(sourceCode,
                    NettyHttp1LoaderContextImpl.class.getClassLoader());
            cachedScriptSpecs = sourceCode;
            cachedScripts = scripts;
            return scripts;
        } else {
            return cachedScripts;
        }
    }
}
