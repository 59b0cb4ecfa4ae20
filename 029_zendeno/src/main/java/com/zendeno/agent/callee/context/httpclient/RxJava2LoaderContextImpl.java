/*
 * Names io.reactivex.FlowableOnSubscribe as the callee class for CalleeProxyFactory; resolution
 * throws ClassNotFoundException when that class is absent.
 */
package com.zendeno.agent.callee.context.httpclient;

import com.zendeno.agent.probe.http.CalleeProxyFactory;

public class RxJava2LoaderContextImpl extends CalleeProxyFactory {
    public static final RxJava2LoaderContextImpl INSTANCE = new RxJava2LoaderContextImpl();

    @Override
    protected Class resolveCalleeClass() throws ClassNotFoundException {
        return Class.forName("io.reactivex.FlowableOnSubscribe");
    }


}
