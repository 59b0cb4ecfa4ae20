/*
 * Routes HTTP-client probe calls to one helper chosen when the class initializes. That helper is a
 * java.net.http-backed implementation defined into the platform class loader when that client
 * exists, and otherwise a no-op helper. The static attach, getStatus, getUri and getLabel methods
 * forward to this shared delegate.
 */
package com.zendeno.agent.probe.httpclient;

import com.zendeno.agent.Agent;
import com.zendeno.agent.probe.http.HttpRequestProbe;
import com.zendeno.agent.probe.support.ClassDefiner;
import com.zendeno.agent.util.Callback;

import java.net.URI;

public class HttpClientBridge {

    /**
     * Set once during class initialization. Every static method below reads it, so a failed setup
     * shows up only as no-op results.
     */
    private static HttpClientHelper<HttpRequestProbe.RequestPayload> delegate = createDelegate();

    @SuppressWarnings({"unchecked", "deprecation"})
    private static HttpClientHelper<HttpRequestProbe.RequestPayload> createDelegate() {
        String versionString = System.getProperty("java.version");
        try {
            // Version strings such as "1.8.0_292" skip detection and fall through to the no-op
            // helper.
            if (!versionString.startsWith("1.")) {
                // Uses the loader that must see the java.net.http classes, because the
                // implementation is defined there to link against them.
                ClassLoader javaClassLoader = ClassDefiner.getPlatformLoader();
                /*
                 * Check whether the java.net.http client is available by loading one of its classes.
                 */
                try {
                    javaClassLoader.loadClass("java.net.http.HttpResponse");
                } catch (Throwable t) {
                    /* We're not on a version that provides the Java http client */
                    return new NoOpHttpClientHelper();
                }
                String implClassName = "com.zendeno.agent.JavaHttpClientHelperImpl";
                Class<HttpClientHelper> implClass = (Class<HttpClientHelper>) ClassDefiner
                        .loadClass(implClassName, Agent.getAgentPath(), javaClassLoader);
                // The nested handler and subscriber classes are defined in the same loader before
                // instantiation, so the implementation can resolve them from there.
                ClassDefiner.loadClass(implClassName + "$BodyHandler", Agent.getAgentPath(), javaClassLoader);
                ClassDefiner.loadClass(implClassName + "$InitialTimeBodyHandler", Agent.getAgentPath(), javaClassLoader);
                ClassDefiner.loadClass("com.zendeno.agent.callee.ZendeNoBodySubscriber", Agent.getAgentPath(), javaClassLoader);
                // If loadClass yields null, control falls through to the no-op helper.
                if (implClass != null) {
                    return implClass.newInstance();
                }
            }
        } catch (Throwable t) {
            // Any failure while defining or instantiating is printed and then degrades to the
            // no-op helper rather than breaking class initialization.
            t.printStackTrace();
        }
        return new NoOpHttpClientHelper();
    }

    public static Object attach(Object request, Callback<HttpRequestProbe.RequestPayload> resultCallback, HttpRequestProbe.RequestPayload requestPayload, boolean visualize) {
        return delegate.attach(request, resultCallback, requestPayload, visualize);
    }

    public static int getStatus(Object callObject) {
        return delegate.getStatus(callObject);
    }

    public static URI getUri(Object callObject) {
        return delegate.getUri(callObject);
    }

    public static String getLabel(Object callObject) {
        return delegate.getLabel(callObject);
    }

    /**
     * Returns neutral values: a null URI, an empty label and status 0.
     */
    public static class NoOpHttpClientHelper implements HttpClientHelper<HttpRequestProbe.RequestPayload> {
        @Override
        public URI getUri(Object callObject) {
            return null;
        }

        @Override
        public String getLabel(Object callObject) {
            return "";
        }

        @Override
        public Object attach(Object request, Callback<HttpRequestProbe.RequestPayload> resultCallback, HttpRequestProbe.RequestPayload requestPayload, boolean visualize) {
            // The payload is still delivered, with status 0 as getStatus reports here, so callers waiting on the
            // callback are never left pending.
            resultCallback.onResult(requestPayload, 0);
            return request;
        }

        @Override
        public int getStatus(Object callObject) {
            return 0;
        }
    }
}
