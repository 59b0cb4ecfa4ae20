/*
 * Binds a probe to an externally supplied interceptor id and, optionally, a shared
 * ProbeInterceptorContext. Interception callbacks are forwarded to the probe with that context,
 * not with the wrapper. The id, rather than the context's level, is the probe index, so the
 * inherited naming yields one callee class per id. Without a context, isRecording and isTargeted
 * return true and callbacks pass a null context.
 */
package com.zendeno.agent.probe.interceptor;

import com.zendeno.agent.probe.ContextualProbe;
import com.zendeno.api.agent.probe.InterceptorProbe;
import com.zendeno.api.agent.probe.Probe;

public class ProbeInterceptorWrapper extends ProbeBase {

    /**
     * Stays null when the two-argument constructor is used.
     */
    private ProbeInterceptorContext context;
    private int interceptorId;

    public ProbeInterceptorWrapper(Probe probe, int interceptorId) {
        super(probe);
        this.interceptorId = interceptorId;
    }

    public ProbeInterceptorWrapper(Probe probe, ProbeInterceptorContext context, int interceptorId) {
        this(probe, interceptorId);
        this.context = context;
        // The probe is given the shared context rather than this wrapper, so its callbacks and
        // event calls reach the context.
        if (probe instanceof ContextualProbe) {
            ((ContextualProbe) probe).setContext(this.context);
        }
    }

    @Override
    public void enterInterception(Object target, Class clazz, String className, String methodName, String methodSignature, Object[] paramValues) throws Throwable {
        ((InterceptorProbe) probe).interceptionEnter(context, target, clazz, className, methodName, methodSignature, paramValues);
    }

    @Override
    public void exitInterception(Class clazz, String className, String methodName, String methodSignature, Object retVal) throws Throwable {
        ((InterceptorProbe) probe).interceptionExit(context, clazz, className, methodName, methodSignature, retVal);
    }

    @Override
    public void exceptionExit(Class clazz, String className, String methodName, String methodSignature, Throwable e) throws Throwable {
        ((InterceptorProbe) probe).interceptionExceptionExit(context, clazz, className, methodName, methodSignature, e);
    }

    @Override
    public boolean isRecording() {
        return context == null ? true : context.isRecording();
    }

    @Override
    public int getProbeIndex() {
        // For example, id 5 gives the suffix "P5" and id -1 gives "PM1".
        return interceptorId;
    }

    @Override
    public boolean isTargeted(String calleeName) {
        return context == null ? true : context.isTargeted(calleeName);
    }
}
