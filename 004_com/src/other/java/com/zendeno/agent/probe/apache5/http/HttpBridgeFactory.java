/*
 * Picks one HttpBridge when the class is initialized and sends every static call to it. It uses
 * NoOpHttpBridge when the java.version string starts with "1.", when the platform loader cannot
 * load java.net.http.HttpResponse, or when loading the helper fails. Otherwise it loads the helper
 * class, its two nested body handlers and the body subscriber from the jar into the platform
 * loader, then creates a helper instance.
 */
package com.zendeno.agent.probe.apache5.http;

import com.zendeno.agent.probe.codegen.ProbeClassLoader;
import com.zendeno.agent.util.CompletionListener;

import java.net.URI;

public class HttpBridgeFactory {

    /**
     * Chosen only once, during class initialization; later calls always use the same bridge.
     */
    private static HttpBridge<HttpRequestProbe.RequestPayload> bridge = createBridge();

    private static HttpBridge<HttpRequestProbe.RequestPayload> createBridge() {
        String property = System.getProperty("java.version"); // NON-NLS
        try {
            // For example, a version string of "1.8" leads straight to the no-op bridge.
            if (property.startsWith("1.")) { //$NON-NLS-1$
                return new NoOpHttpBridge();
            }

            ClassLoader platformLoader = ProbeClassLoader.getPlatformLoader();

            // Check if there is any reference to classes that were added in Java 11.
            try {
                platformLoader.loadClass("java.net.http.HttpResponse"); // NON-NLS
            }
            catch (Throwable t) {
                return new NoOpHttpBridge();
            }
            String helperClassName = "com.zendeno.agent.JavaHttpClientHelperImpl"; // NON-NLS
            Class cls = ProbeClassLoader.loadFromJar(helperClassName, platformLoader);
            // These companion classes are loaded into the same platform loader as the helper.
            ProbeClassLoader.loadFromJar(helperClassName + "$BodyHandler", platformLoader); // NON-NLS
            ProbeClassLoader.loadFromJar(helperClassName + "$InitialTimeBodyHandler", platformLoader); // NON-NLS
            ProbeClassLoader.loadFromJar("com.zendeno.agent.callee.ZendeNoBodySubscriber", platformLoader); // NON-NLS

            if (cls != null) {
                // If loadFromJar returned null, the code falls through to the no-op bridge.
                return (HttpBridge) cls.newInstance();
            }
        }
        catch (Throwable e) {
            // Any failure is printed and then falls back to the no-op bridge below.
            e.printStackTrace();
        }

        return new NoOpHttpBridge();
    }

    public static Object wrapBody(Object o, CompletionListener<HttpRequestProbe.RequestPayload> completionListener, HttpRequestProbe.RequestPayload context, boolean isRequest) {
        return bridge.wrapBody(o, completionListener, context, isRequest);
    }

    public static int getStatusCode(Object o) {
        return bridge.getStatusCode(o);
    }

    public static URI getUri(Object o) {
        return bridge.getUri(o);
    }

    public static String getPath(Object o) {
        return bridge.getPath(o);
    }

    public static class NoOpHttpBridge implements HttpBridge<HttpRequestProbe.RequestPayload> {
        @Override
        public URI getUri(Object o) {
            return null;
        }

        @Override
        public String getPath(Object o) {
            return "";
        }

        @Override
        public Object wrapBody(Object body, CompletionListener<HttpRequestProbe.RequestPayload> completionListener, HttpRequestProbe.RequestPayload context, boolean isRequest) {
            // The listener is still completed right away, with null as its second argument, and
            // the body is returned unwrapped.
            completionListener.onComplete(context, null);
            return body;
        }

        @Override
        public int getStatusCode(Object o) {
            return 0;
        }
    }
}
