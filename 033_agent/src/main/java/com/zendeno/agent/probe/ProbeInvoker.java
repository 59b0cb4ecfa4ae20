/*
 * Binds one probe to one session and a fixed index. The constructor gives the session to BaseProbe
 * subclasses. Each callback casts the probe to InterceptorProbe and puts the session in front of
 * the other arguments, and isRecording asks the session.
 */
package com.zendeno.agent.probe;

import com.zendeno.api.agent.probe.InterceptorProbe;
import com.zendeno.api.agent.probe.Probe;

/**
 * forwards the interception calls to the wrapped interceptor probe,
 * passing the session as its context.
 */
public class ProbeInvoker extends InterceptionAdapter
{

    private ProbeInterceptorContext session;
    /**
     * Set once in the constructor and reported unchanged by getIndex.
     */
    private int index;

    @Override
    public int getIndex()
    {
        return index;
    }

    public ProbeInvoker(Probe probe, ProbeInterceptorContext session, int idx)
    {
        super(probe);
        this.session = session;
        this.index = idx;
        // Hands the probe the same session these callbacks pass, so BaseProbe code can also reach
        // it through its own field.
        if(probe instanceof BaseProbe)
        {
            ((BaseProbe)probe).setSession(session);
        }
    }

    /**
     * The probe must implement InterceptorProbe, or this cast throws ClassCastException on the
     * first interception; the same holds for the exit callbacks.
     */
    public void interceptionEnter2(Object obj,
                                   Class clazz,
                                   String declaringClass,
                                   String methodName,
                                   String methodDesc, Object[] args) throws Throwable
    {
        ((InterceptorProbe)probe).interceptionEnter(session,obj, clazz, declaringClass, methodName, methodDesc, args);
    }

    public void interceptionExit2(Object obj,
                                  Class clazz,
                                  String declaringClass,
                                  String methodName,
                                  String methodDesc, Object retVal) throws Throwable
    {
        ((InterceptorProbe)probe).interceptionExit(session, obj, clazz, declaringClass, methodName, methodDesc, retVal);

    }

    public void interceptionExceptionExit2(Object obj,
                                           Class clazz,
                                           String declaringClass,
                                           String methodName,
                                           String methodDesc, Throwable th) throws Throwable
    {
        ((InterceptorProbe)probe).interceptionExceptionExit(session, obj, clazz, declaringClass, methodName, methodDesc, th);

    }

    public boolean isRecording()
    {
        // Needs the session given to the constructor to be non-null.
        return session.isRecording();
    }


}
