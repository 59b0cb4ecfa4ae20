/*
 * Forwards interception hooks to an InterceptorProbe together with a separately supplied context
 * and a fixed probe index. Both recording checks return true when no context is attached, and
 * otherwise follow the context.
 */
package com.zendeno.agent.probe.intercept;

import com.zendeno.agent.probe.BaseProbe;
import com.zendeno.api.agent.probe.InterceptorProbe;
import com.zendeno.api.agent.probe.Probe;

public class InterceptorInstrumentationTarget extends ProbeDelegate {
    /**
     * Null when the two-argument constructor is used; in that case the hooks pass null to the
     * probe.
     */
    private InterceptorContextImpl context;
    /**
     * Returned by getProbeIndex, so ProbeDelegate uses it to build the generated class name.
     */
    private int probeIndex;

    public InterceptorInstrumentationTarget(Probe probe, int probeIndex) {
        super(probe);
        this.probeIndex = probeIndex;
    }

    /**
     * Also registers ctx with a BaseProbe, as InterceptorContextImpl does for itself.
     */
    public InterceptorInstrumentationTarget(Probe probe, InterceptorContextImpl ctx, int probeIndex) {
        this(probe, probeIndex);
        this.context = ctx;
        if (probe instanceof BaseProbe) {
            ((BaseProbe) probe).setContext(ctx);
        }
    }

    @Override
    public int getProbeIndex() {
        return probeIndex;
    }

    public void onEnter(Object obj, Class cls, String name, String signature, String returnType, Object[] argsObj) throws Throwable {
        ((InterceptorProbe) probe).interceptionEnter(context, obj, cls, name, signature, returnType, argsObj);
    }

    public void onExit(Object obj, Class cls, String name, String signature, String returnType, Object argsObj) throws Throwable {
        ((InterceptorProbe) probe).interceptionExit(context, obj, cls, name, signature, returnType, argsObj);
    }

    public void onExceptionExit(Object obj, Class cls, String name, String signature, String returnType, Throwable t) throws Throwable {
        ((InterceptorProbe) probe).interceptionExceptionExit(context, obj, cls, name, signature, returnType, t);
    }

    public boolean shouldRecord(String className) {
        return !(context != null && !context.shouldRecord(className));
    }

    public boolean isRecording() {
        return !(context != null && !context.isRecording());
    }

}
