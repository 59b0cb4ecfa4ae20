/*
 * Supplies the Apache 5 HTTP probe context with a request wrapper that is loaded by name through
 * the probe class loader. It falls back to a pass-through wrapper when loading or construction
 * fails. The single INSTANCE is built at class initialization, so the lookup happens once.
 */
package com.zendeno.agent.callee.context;

import com.zendeno.agent.probe.apache5.http.ProbeContext2;
import com.zendeno.agent.probe.apache5.http.RequestInfoReader;
import com.zendeno.agent.probe.apache5.http.RequestWrapper;
import com.zendeno.agent.probe.codegen.ProbeClassLoader;

public class Apache5HttpLoaderContextImpl extends ProbeContext2 {

    public final static Apache5HttpLoaderContextImpl INSTANCE = new Apache5HttpLoaderContextImpl();

    private final RequestWrapper requestWrapper;

    public Apache5HttpLoaderContextImpl() {
        RequestWrapper wrapper = null;

        try {
            ClassLoader probeLoader = Apache5HttpLoaderContextImpl.class.getClassLoader();

            // The two helper classes are loaded first with the same loader. Only the third
            // lookup's result is instantiated, through its public no-argument constructor.
            ProbeClassLoader.loadCachedClass("com.zendeno.agent.callee.context.impl.httpclient.ConfigurableRequestWrapper", probeLoader);
            ProbeClassLoader.loadCachedClass("com.zendeno.agent.callee.context.impl.httpclient.CancellableRequestWrapper", probeLoader);
            Class clazz = ProbeClassLoader.loadCachedClass("com.zendeno.agent.callee.context.impl.httpclient.ApacheRequestWrapper", probeLoader);
            if (clazz != null) {
                wrapper = (RequestWrapper) clazz.getConstructor().newInstance();
            }
        }
        catch (Throwable ignored) {
        }

        // A Throwable thrown above, or a null class from loadCachedClass, leaves wrapper null and
        // selects the fallback.
        if(wrapper == null) {
            wrapper = new UnsuccessfulRequestWrapper();
        }

        this.requestWrapper = wrapper;
    }

    @Override
    public RequestWrapper getRequestWrapper() {
        return requestWrapper;
    }

    @Override
    protected RequestInfoReader createReflectionHolder() {
        return new RequestInfoReader();
    }

    private static class UnsuccessfulRequestWrapper implements RequestWrapper {
        /**
         * Returns the request unchanged and ignores host and path.
         */
        public Object wrap(Object request, String host, String path) {
            return request;
        }
    }
}
