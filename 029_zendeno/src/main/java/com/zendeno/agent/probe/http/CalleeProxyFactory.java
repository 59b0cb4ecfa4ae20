/*
 * Wraps objects in a proxy class generated for a callee interface that a subclass supplies. The
 * constructor calls resolveCalleeClass before any subclass field is initialized. It builds the
 * proxy class only when that class is an interface. On any failure it hands the error to
 * ProbeHandler and leaves the factory null.
 */
package com.zendeno.agent.probe.http;

import com.zendeno.agent.probe.AsyncSite;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.proxy.ProbeClass;
import com.zendeno.agent.probe.proxy.ProbeClassBuilder;

public abstract class CalleeProxyFactory {
    private final ProbeClass proxyFactory;

    public CalleeProxyFactory() {
        ProbeClass factory = null;

        try {
            Class calleeClass = this.resolveCalleeClass();
            if (calleeClass.isInterface()) {
                factory = ProbeClassBuilder.createProxyClass(calleeClass,
                        "com/zendeno/agent/callee/JerseyFlowableOnSubscribe", true, ProbeClassBuilder.ProxyModifier.NONE,
                        ProbeClassBuilder.ProxyModifier.NONE, ProbeClassBuilder.ProxyModifier.FINAL,
                        true);
            }

        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
        }

        this.proxyFactory = factory;
    }

    public Object wrap(Object proxied, AsyncSite site) {
        // Without a proxy class, wrapping does nothing and returns the object itself.
        return this.proxyFactory == null ? proxied : this.proxyFactory.create(proxied, site, null, 0);
    }

    protected abstract Class resolveCalleeClass() throws ClassNotFoundException;
}
