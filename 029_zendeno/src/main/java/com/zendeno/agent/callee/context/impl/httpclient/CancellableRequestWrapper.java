package com.zendeno.agent.callee.context.impl.httpclient;

import org.apache.hc.core5.concurrent.Cancellable;
import org.apache.hc.core5.concurrent.CancellableDependency;
import org.apache.hc.core5.http.HttpRequest;

/**
 * The wrapper for a request that is also a CancellableDependency, so that cancelling through the
 * wrapper still reaches the original request.
 */
public class CancellableRequestWrapper extends ConfigurableRequestWrapper implements CancellableDependency {

    private final CancellableDependency dependency;

    public CancellableRequestWrapper(HttpRequest request) {
        super(request);
        this.dependency = (CancellableDependency) request;
    }

    @Override
    public void setDependency(Cancellable cancellable) {
        dependency.setDependency(cancellable);
    }

    @Override
    public boolean isCancelled() {
        return dependency.isCancelled();
    }

    @Override
    public boolean cancel() {
        return dependency.cancel();
    }
}
