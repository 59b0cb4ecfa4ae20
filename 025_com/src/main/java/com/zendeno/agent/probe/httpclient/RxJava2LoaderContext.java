package com.zendeno.agent.probe.httpclient;

import com.zendeno.agent.probe.http.CalleeProxyFactory;

/**
 * Proxies the FlowableOnSubscribe callbacks of RxJava 2 HTTP clients. Each loader context names
 * the class in the package of its RxJava version.
 */
public abstract class RxJava2LoaderContext extends CalleeProxyFactory {

    @Override
    protected Class resolveCalleeClass() throws ClassNotFoundException {
        return loadFlowableOnSubscribeClass();
    }

    protected abstract Class loadFlowableOnSubscribeClass() throws ClassNotFoundException;
}
