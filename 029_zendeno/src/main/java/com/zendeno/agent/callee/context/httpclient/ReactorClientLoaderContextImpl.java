/*
 * Gives the probe reflective read and write access to a reactor-netty HTTP client's configuration,
 * with no compile-time dependency on that library. A single static block resolves every field and
 * method inside one try, so an exception at any step leaves that handle and every later one null
 * while earlier ones stay usable. getConfiguration returns the configuration object that the other
 * config-taking methods expect. Those methods read the URI parts and the HTTP method, swap the
 * callback handlers, add a header, or read the status code and resource path. Each method checks
 * its handle, falls back to a fixed default (null, false, GET, 0 or /), and passes any exception
 * to ProbeHandler.handleThrowable.
 */
package com.zendeno.agent.callee.context.httpclient;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.http.RequestAccessor;
import com.zendeno.agent.util.reflect.ReflectionHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class ReactorClientLoaderContextImpl implements RequestAccessor {

    public static final ReactorClientLoaderContextImpl INSTANCE = new ReactorClientLoaderContextImpl();

    /**
     * Resolved with findMethodWithSupers, so it may be declared on a supertype of
     * HttpClientConnect.
     */
    private static final Method configurationMethod;

    /**
     * Only hasDeferredConfig reads this field, and it only tests the value for null.
     */
    private static final Field deferredConfig;

    private static final Field uri;

    private static final Field uriString;

    private static final Field baseUrl;

    private static final Field httpMethod;

    private static final Field headers;

    /**
     * Each of the five handler fields here has its own getter and setter working on the same
     * field, so a getter returns whatever the last setter stored, or otherwise the client's own
     * value.
     */
    private static final Field responseHandler;

    private static final Field responseErrorHandler;

    private static final Field requestErrorHandler;

    private static final Field requestHandler;

    private static final Field disconnectHandler;

    private static final Method resourceUrlMethod;

    private static final Method statusMethod;

    private static final Method codeMethod;

    /**
     * addHeader needs copy and set together with the headers field; if any of the three is
     * missing, no header is added.
     */
    private static final Method copyMethod;

    private static final Method setMethod;

    static {
        // Temporaries let every static final be assigned exactly once after the try, whichever
        // step fails.
        Method m1 = null;
        Field f0 = null, f1 = null, f2 = null, f3 = null, f4 = null, f5 = null, f6 = null, f7 = null, f8 = null, f9 = null, f10 = null;
        Method m2 = null, m3 = null, m4 = null, m5 = null, m6 = null;
        // Order matters here because all lookups share one try. For example, if HttpClientInfos
        // cannot be loaded, m2 through m6 stay null, while m1 and f0 through f10 keep their
        // resolved values.
        try {
            Class<?> operations = Class.forName("reactor.netty.http.client.HttpClientConnect");
            m1 = ReflectionHelper.findMethodWithSupers(operations, "configuration").method;
            Class<?> configClass = Class.forName("reactor.netty.http.client.HttpClientConfig");
            f0 = ReflectionHelper.findField(configClass, "deferredConf").field;
            f1 = ReflectionHelper.findField(configClass, "uri").field;
            f2 = ReflectionHelper.findField(configClass, "uriStr").field;
            f3 = ReflectionHelper.findField(configClass, "baseUrl").field;
            f4 = ReflectionHelper.findField(configClass, "method").field;
            f5 = ReflectionHelper.findField(configClass, "headers").field;
            f6 = ReflectionHelper.findField(configClass, "doOnResponse").field;
            f7 = ReflectionHelper.findField(configClass, "doOnResponseError").field;
            f8 = ReflectionHelper.findField(configClass, "doOnRequestError").field;
            f9 = ReflectionHelper.findField(configClass, "doOnRequest").field;
            // ClientTransportConfig.doOnDisconnected
            Class<?> clientTransportConfig = Class.forName("reactor.netty.transport.ClientTransportConfig");
            f10 = ReflectionHelper.findField(clientTransportConfig, "doOnDisconnected").field;

            Class<?> httpClientInfos = Class.forName("reactor.netty.http.client.HttpClientInfos");
            m2 = ReflectionHelper.findMethodWithSupers(httpClientInfos, "resourceUrl").method;
            // HttpClientResponse.status
            Class<?> httpClientResponse = Class.forName("reactor.netty.http.client.HttpClientResponse");
            m3 = ReflectionHelper.findMethodWithSupers(httpClientResponse, "status").method;
            // HttpResponseStatus.code
            Class<?> httpResponseStatus = Class.forName("io.netty.handler.codec.http.HttpResponseStatus");
            m4 = ReflectionHelper.findMethodWithSupers(httpResponseStatus, "code").method;

            Class<?> httpHeaders = Class.forName("io.netty.handler.codec.http.HttpHeaders");
            m5 = ReflectionHelper.findMethodWithSupers(httpHeaders, "copy").method;
            // The (String, Object) signature matches the name and value that addHeader passes.
            m6 = ReflectionHelper.findMethodWithSupers(httpHeaders, "set", String.class, Object.class).method;

        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        configurationMethod = m1;
        uri = f1;
        deferredConfig = f0;
        uriString = f2;
        baseUrl = f3;
        httpMethod = f4;
        headers = f5;
        responseHandler = f6;
        responseErrorHandler = f7;
        requestErrorHandler = f8;
        requestHandler = f9;
        disconnectHandler = f10;
        resourceUrlMethod = m2;
        statusMethod = m3;
        codeMethod = m4;
        copyMethod = m5;
        setMethod = m6;
    }

    /**
     * Invoked on the connect object to return its configuration; null when the method is
     * unresolved or the call throws.
     */
    @Override
    public Object getConfiguration(Object inOperations) {
        try {
            if (configurationMethod == null) {
                return null;
            }
            return configurationMethod.invoke(inOperations, ReflectionHelper.NO_ARGS);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
            return null;
        }
    }

    /**
     * True only when the field was resolved and the config's deferredConf value is non-null.
     */
    @Override
    public boolean hasDeferredConfig(Object inConfig) {
        try {
            if (deferredConfig == null) {
                return false;
            }
            return deferredConfig.get(inConfig) != null;
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
            return false;
        }
    }

    @Override
    public URI getUri(Object inConfig) {
        try {
            if (uri == null) {
                return null;
            }
            return (URI) uri.get(inConfig);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
            return null;
        }
    }

    @Override
    public String getUriString(Object inConfig) {
        try {
            if (uriString == null) {
                return null;
            }
            return (String) uriString.get(inConfig);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
            return null;
        }
    }

    @Override
    public String getBaseUrl(Object inConfig) {
        try {
            if (baseUrl == null) {
                return null;
            }
            return (String) baseUrl.get(inConfig);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
            return null;
        }
    }

    /**
     * Defaults to "GET" when the field is unresolved, unset or unreadable; otherwise
     * String.valueOf turns the stored object into text through its toString.
     */
    @Override
    public String getMethod(Object request) {
        try {
            if (httpMethod == null) {
                return "GET";
            }
            Object o = httpMethod.get(request);
            if (o == null) {
                return "GET";
            }
            return String.valueOf(o);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
            return "GET";
        }
    }

    /**
     * The cast is unchecked at compile time; a stored value that is not a BiConsumer throws
     * ClassCastException, which is caught and yields null.
     */
    @Override
    public BiConsumer getResponseHandler(Object config) {
        try {
            if (responseHandler == null) {
                return null;
            }
            return (BiConsumer) responseHandler.get(config);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
            return null;
        }
    }

    /**
     * Does nothing when the field was not resolved; passing a null hls clears the stored handler.
     */
    @Override
    public void setResponseHandler(Object config, BiConsumer hls) {
        try {
            if (responseHandler != null) {
                responseHandler.set(config, hls);
            }
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
    }

    @Override
    public BiConsumer getResponseErrorHandler(Object config) {
        try {
            if (responseErrorHandler == null) {
                return null;
            }
            return (BiConsumer) responseErrorHandler.get(config);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
            return null;
        }
    }

    @Override
    public void setResponseErrorHandler(Object config, BiConsumer hls) {
        try {
            if (responseErrorHandler != null) {
                responseErrorHandler.set(config, hls);
            }
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
    }

    @Override
    public BiConsumer getRequestErrorHandler(Object config) {
        try {
            if (requestErrorHandler == null) {
                return null;
            }
            return (BiConsumer) requestErrorHandler.get(config);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
            return null;
        }
    }

    @Override
    public void setRequestErrorHandler(Object config, BiConsumer hls) {
        try {
            if (requestErrorHandler != null) {
                requestErrorHandler.set(config, hls);
            }
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
    }

    @Override
    public BiConsumer getRequestHandler(Object config) {
        try {
            if (requestHandler == null) {
                return null;
            }
            return (BiConsumer) requestHandler.get(config);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
            return null;
        }
    }

    @Override
    public void setRequestHandler(Object config, BiConsumer hls) {
        try {
            if (requestHandler != null) {
                requestHandler.set(config, hls);
            }
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
    }

    /**
     * Unlike the other handlers, this one is a Consumer and its field was looked up on
     * ClientTransportConfig rather than on HttpClientConfig.
     */
    @Override
    public Consumer getDisconnectHandler(Object config) {
        try {
            if (disconnectHandler == null) {
                return null;
            }
            return (Consumer) disconnectHandler.get(config);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
            return null;
        }
    }

    @Override
    public void setDisconnectHandler(Object config, Consumer hls) {
        try {
            if (disconnectHandler != null) {
                disconnectHandler.set(config, hls);
            }
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
    }

    /**
     * Calls status() and then code() on the result, so a response with status 404 yields 404. If
     * code() returns null, the unboxing cast throws; that is caught and gives 0, the same value
     * used when a handle is missing.
     */
    @Override
    public int getStatusCode(Object inRes) {
        try {
            if (statusMethod == null || codeMethod == null) {
                return 0;
            }
            Object status = statusMethod.invoke(inRes, ReflectionHelper.NO_ARGS);
            if (status == null) {
                return 0;
            }
            Object code = codeMethod.invoke(status, ReflectionHelper.NO_ARGS);
            return (int) code;
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
            return 0;
        }
    }

    /**
     * Sets name to value on a copy of the configured headers and stores the copy back into the
     * config field. Netty's set replaces any existing values for that name rather than appending
     * another.
     */
    @Override
    public void addHeader(Object config, String name, String value) {
        try {
            if (headers == null || copyMethod == null || setMethod == null) {
                return;
            }
            Object oHeaders = headers.get(config);
            if (oHeaders == null) {
                return;
            }
            // copy the headers so the original instance stays untouched
            Object headersCopy = copyMethod.invoke(oHeaders, ReflectionHelper.NO_ARGS);
            if (headersCopy == null) {
                return;
            }
            // set returns the headers instance it was called on, and that return value is what
            // gets stored back.
            Object setRet = setMethod.invoke(headersCopy, name, value);
            if (setRet == null) {
                return;
            }
            headers.set(config, setRet);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
    }

    /**
     * Falls back to "/" when the method is unresolved or throws; a null result from resourceUrl is
     * passed through as null.
     */
    @Override
    public String getResourceUrlPath(Object infos) {
        try {
            if (resourceUrlMethod == null) {
                return "/";
            }
            return (String) resourceUrlMethod.invoke(infos, ReflectionHelper.NO_ARGS);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
            return "/";
        }
    }

}
