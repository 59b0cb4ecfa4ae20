/*
 * Reads and rewrites private state of reactor-netty HTTP client objects through reflection, so the
 * agent can work with them without linking against those classes. The constructor resolves every
 * Method and Field handle once and stores them in final fields. Each accessor checks its handles
 * for null and catches any Throwable from the reflective call, returning a fixed default (null,
 * false, "GET", 0 or "/") instead of propagating it. getConfiguration invokes configuration() on a
 * connect object, and the other accessors take a config object as their first argument. The
 * handles are never reassigned after construction; INSTANCE is one shared instance, though the
 * public constructor allows others.
 */
package com.zendeno.agent.callee.context;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.httpclient.ReactorLoaderContext;
import com.zendeno.agent.util.reflect.ReflectionHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class ReactorClientLoaderContextImpl implements ReactorLoaderContext {

    /**
     * Built during class initialization, so all reflective lookups run when this class is first
     * initialized.
     */
    public static final ReactorClientLoaderContextImpl INSTANCE = new ReactorClientLoaderContextImpl();

    /**
     * Invoked on a connect object by getConfiguration to reach its config.
     */
    private final Method configurationMethod;

    /**
     * Read only as a presence check by isDeferredConf.
     */
    private final Field deferredConfField;
    private final Field uriField;
    private final Field uriStrField;
    private final Field baseUrlField;
    private final Field methodField;
    private final Field headersField;
    /**
     * This and the next four callback fields each have a get and set accessor pair; reading before
     * writing lets a caller keep the previous callback.
     */
    private final Field doOnResponseField;
    private final Field doOnResponseErrorField;
    private final Field doOnRequestErrorField;
    private final Field doOnRequestField;
    /**
     * Looked up on ClientTransportConfig rather than HttpClientConfig.
     */
    private final Field doOnDisconnectedField;

    /**
     * Invoked by getClientInfosResourceUrl on whatever object is passed to it.
     */
    private final Method clientInfosResourceUrlMethod;
    private final Method statusMethod;

    /**
     * Netty lookups: code on HttpResponseStatus, copy and set on HttpHeaders; used only by
     * getStatusCode and setHeader.
     */
    private final Method codeMethod;
    private final Method copyMethod;
    private final Method setMethod;

    /**
     * All lookups share one try block, so the first missing class leaves it and every later member
     * null; a missing member leaves only its own accessor null. Accessors fall back to defaults.
     */
    public ReactorClientLoaderContextImpl() {
        // Locals start as null and are copied into the final fields after the try, because a final
        // field cannot be assigned in the try and again in the catch; any lookup not reached
        // before a failure stays null.
        Method configuration = null;

        Field uri = null;
        Field deferredConf = null;
        Field uriStr = null;
        Field baseUrl = null;
        Field httpMethod = null;

        Field headers = null;
        Field doOnResponse = null;
        Field doOnResponseError = null;
        Field doOnRequestError = null;
        Field doOnRequest = null;
        Field doOnDisconnected = null;

        Method clientInfosResourceUrl = null;
        Method status = null;

        Method code = null;
        Method copy = null;
        Method set = null;

        try {
            // An empty parameter array selects the no-argument overload.
            configuration = ReflectionHelper.findMethod(Class.forName("reactor.netty.http.client.HttpClientConnect"), "configuration", new Class[0]).method;

            Class httpClientConfig = Class.forName("reactor.netty.http.client.HttpClientConfig");

            deferredConf = ReflectionHelper.findField(httpClientConfig, "deferredConf").field;
            uri = ReflectionHelper.findField(httpClientConfig, "uri").field;
            uriStr = ReflectionHelper.findField(httpClientConfig, "uriStr").field;
            baseUrl = ReflectionHelper.findField(httpClientConfig, "baseUrl").field;
            httpMethod = ReflectionHelper.findField(httpClientConfig, "method").field;

            headers = ReflectionHelper.findField(httpClientConfig, "headers").field;
            doOnResponse = ReflectionHelper.findField(httpClientConfig, "doOnResponse").field;
            doOnResponseError = ReflectionHelper.findField(httpClientConfig, "doOnResponseError").field;
            doOnRequestError = ReflectionHelper.findField(httpClientConfig, "doOnRequestError").field;
            doOnRequest = ReflectionHelper.findField(httpClientConfig, "doOnRequest").field;
            // doOnDisconnected comes from a different class, so a failure here leaves the lookups
            // below null while the HttpClientConfig fields above stay set.
            doOnDisconnected = ReflectionHelper.findField(Class.forName("reactor.netty.transport.ClientTransportConfig"), "doOnDisconnected").field;

            clientInfosResourceUrl = ReflectionHelper.findMethod(Class.forName("reactor.netty.http.client.HttpClientInfos"), "resourceUrl", new Class[0]).method;
            status = ReflectionHelper.findMethod(Class.forName("reactor.netty.http.client.HttpClientResponse"), "status", new Class[0]).method;

            code = ReflectionHelper.findMethod(Class.forName("io.netty.handler.codec.http.HttpResponseStatus"), "code", new Class[0]).method;

            Class headersClass = Class.forName("io.netty.handler.codec.http.HttpHeaders");
            copy = ReflectionHelper.findMethod(headersClass, "copy", new Class[0]).method;
            // The two-argument set(String, Object) is the overload setHeader calls with a String
            // key and value.
            set = ReflectionHelper.findMethod(headersClass, "set", String.class, Object.class).method;
        } catch (Throwable e) {
            // The failure is reported and construction continues, so the object is still built
            // with whatever handles were found.
            ProbeHandler.handleThrowable(e);
        }

        this.configurationMethod = configuration;

        this.uriField = uri;
        this.deferredConfField = deferredConf;
        this.uriStrField = uriStr;
        this.baseUrlField = baseUrl;
        this.methodField = httpMethod;

        this.headersField = headers;
        this.doOnResponseField = doOnResponse;
        this.doOnResponseErrorField = doOnResponseError;
        this.doOnRequestErrorField = doOnRequestError;
        this.doOnRequestField = doOnRequest;
        this.doOnDisconnectedField = doOnDisconnected;

        this.clientInfosResourceUrlMethod = clientInfosResourceUrl;
        this.statusMethod = status;

        this.codeMethod = code;
        this.copyMethod = copy;
        this.setMethod = set;
    }

    /**
     * Returns null when the handle is missing or the call throws, for example when the argument is
     * not of the expected type.
     */
    public Object getConfiguration(Object httpClientConnect) {
        try {
            if (configurationMethod == null) {
                return null;
            }
            
            return configurationMethod.invoke(httpClientConnect, ReflectionHelper.NO_ARGS);
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
            return null;
        }
    }

    /**
     * True only when the handle exists and the field holds a non-null value; any read failure
     * counts as false.
     */
    public boolean isDeferredConf(Object httpClientConfig) {
        try {
            if (deferredConfField == null) {
                return false;
            }
            
            return deferredConfField.get(httpClientConfig) != null;
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
            return false;
        }
    }

    /**
     * A value of another type fails the cast inside the try and yields null, the same result as a
     * missing handle.
     */
    public URI getUri(Object httpClientConfig) {
        try {
            if (uriField == null) {
                return null;
            }
            
            return (URI)uriField.get(httpClientConfig);
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
            return null;
        }
    }

    /**
     * Follows the same pattern as getUri; null covers a missing handle, an unset field and a
     * failed read alike.
     */
    public String getUriStr(Object httpClientConfig) {
        try {
            if (uriStrField == null) {
                return null;
            }
            
            return (String)uriStrField.get(httpClientConfig);
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
            return null;
        }
    }

    public String getBaseUrl(Object httpClientConfig) {
        try {
            if (baseUrlField == null) {
                return null;
            }
            
            return (String)baseUrlField.get(httpClientConfig);
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
            return null;
        }
    }

    /**
     * Falls back to "GET" in three cases: no handle, a null field value, or a failure; otherwise
     * the stored object's String.valueOf text is returned.
     */
    public String getMethod(Object httpClientConfig) {
        try {
            if (methodField == null) {
                return "GET";
            }
            
            Object method = methodField.get(httpClientConfig);

            if (method == null) {
                return "GET";
            }
            
            return String.valueOf(method);
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
            return "GET";
        }
    }

    /**
     * Null means either that the handle is missing or that no callback is set; callers cannot tell
     * these apart.
     */
    public BiConsumer getDoOnResponse(Object httpClientConfig) {
        try {
            if (doOnResponseField == null) {
                return null;
            }
            
            return (BiConsumer)doOnResponseField.get(httpClientConfig);
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
            return null;
        }
    }

    /**
     * Silently does nothing when the handle is missing; passing null clears the stored callback.
     */
    public void setDoOnResponse(Object httpClientConfig, BiConsumer biConsumer) {
        try {
            if (doOnResponseField != null) {
                doOnResponseField.set(httpClientConfig, biConsumer);
            }
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
        }
    }

    public BiConsumer getDoOnResponseError(Object httpClientConfig) {
        try {
            if (doOnResponseErrorField == null) {
                return null;
            }
            
            return (BiConsumer)doOnResponseErrorField.get(httpClientConfig);
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
            return null;
        }
    }

    public void setDoOnResponseError(Object httpClientConfig, BiConsumer biConsumer) {
        try {
            if (doOnResponseErrorField != null) {
                doOnResponseErrorField.set(httpClientConfig, biConsumer);
            }
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
        }
    }

    public BiConsumer getDoOnRequestError(Object httpClientConfig) {
        try {
            if (doOnRequestErrorField == null) {
                return null;
            }
            
            return (BiConsumer)doOnRequestErrorField.get(httpClientConfig);
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
            return null;
        }
    }

    public void setDoOnRequestError(Object httpClientConfig, BiConsumer biConsumer) {
        try {
            if (doOnRequestErrorField != null) {
                doOnRequestErrorField.set(httpClientConfig, biConsumer);
            }
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
        }
    }

    public BiConsumer getDoOnRequest(Object httpClientConfig) {
        try {
            if (doOnRequestField == null) {
                return null;
            }
            
            return (BiConsumer)doOnRequestField.get(httpClientConfig);
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
            return null;
        }
    }

    public void setDoOnRequest(Object httpClientConfig, BiConsumer biConsumer) {
        try {
            if (doOnRequestField != null) {
                doOnRequestField.set(httpClientConfig, biConsumer);
            }
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
        }
    }

    /**
     * Typed as Consumer, unlike the request and response callbacks, which are BiConsumer.
     */
    public Consumer getDoOnDisconnected(Object httpClientConfig) {
        try {
            if (doOnDisconnectedField == null) {
                return null;
            }
            
            return (Consumer)doOnDisconnectedField.get(httpClientConfig);
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
            return null;
        }
    }

    public void setDoOnDisconnected(Object httpClientConfig, Consumer consumer) {
        try {
            if (doOnDisconnectedField != null) {
                doOnDisconnectedField.set(httpClientConfig, consumer);
            }
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
        }
    }

    /**
     * Makes two reflective calls: status() on the response, then code() on its result; reflection
     * boxes the int into an Integer, which the cast unboxes. A response whose status code is 404
     * yields 404, while a missing handle, a null status or a failure yields 0.
     */
    public int getStatusCode(Object response) {
        try {
            if (statusMethod == null || codeMethod == null) {
                return 0;
            }

            Object status = statusMethod.invoke(response, ReflectionHelper.NO_ARGS);
            if (status == null) {
                return 0;
            }

            return (Integer)codeMethod.invoke(status, ReflectionHelper.NO_ARGS);
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
            return 0;
        }
    }

    /**
     * Does nothing unless all three handles were found and the config already holds a non-null
     * headers object.
     */
    public void setHeader(Object httpClientConfig, String headerKey, String headerValue) {
        try {
            if (headersField == null || copyMethod == null || setMethod == null) {
                return;
            }

            // the configured headers are copied, modified and stored back
            Object headers = headersField.get(httpClientConfig);
            if (headers != null) {
                Object copiedHeaders = copyMethod.invoke(headers, ReflectionHelper.NO_ARGS);
                if (copiedHeaders != null) {
                    // The return value of set is what gets stored back, so the config points at
                    // the copy only when set returns a non-null object; otherwise the original
                    // headers stay in place.
                    Object obj = setMethod.invoke(copiedHeaders, headerKey, headerValue);
                    if (obj != null) {
                        headersField.set(httpClientConfig, obj);
                    }
                }
            }
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
        }
    }

    /**
     * Falls back to "/" when the handle is missing or the call fails; a null returned by the call
     * itself is passed through unchanged.
     */
    public String getClientInfosResourceUrl(Object obj) {
        try {
            if (clientInfosResourceUrlMethod == null) {
                return "/";
            }

            return (String)clientInfosResourceUrlMethod.invoke(obj, ReflectionHelper.NO_ARGS);
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
            return "/";
        }
    }

}
