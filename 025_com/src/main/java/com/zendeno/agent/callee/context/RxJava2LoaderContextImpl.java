/*
 * Supplies the RxJava 2 FlowableOnSubscribe class to the base loader context and exposes one
 * shared instance.
 */
package com.zendeno.agent.callee.context;

import com.zendeno.agent.probe.httpclient.RxJava2LoaderContext;

public class RxJava2LoaderContextImpl extends RxJava2LoaderContext {

    public static final RxJava2LoaderContextImpl INSTANCE = new RxJava2LoaderContextImpl();

    @Override
    protected Class loadFlowableOnSubscribeClass() throws ClassNotFoundException {
        return Class.forName("io.reactivex.FlowableOnSubscribe");
    }

}
