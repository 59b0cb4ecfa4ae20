/*
 * Abstract bridge between instrumented code and a wrapped Probe. Subclasses implement the enter,
 * exit and exception-exit callbacks, the recording check and getIndex. This class answers the mode
 * and interception-method queries by asking the probe when it has the matching type.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorProbe;
import com.zendeno.api.agent.probe.Probe;

public abstract class InterceptionAdapter
{

    public abstract boolean isRecording();

    public abstract void interceptionEnter2(
            Object obj,
            Class class1,
            String s,
            String s1,
            String s2,
            Object aobj[])
            throws Throwable;

    public abstract void interceptionExit2(
            Object obj,
            Class class1,
            String s,
            String s1,
            String s2,
            Object obj1)
            throws Throwable;

    public abstract void interceptionExceptionExit2(
            Object obj,
            Class class1,
            String s,
            String s1,
            String s2,
            Throwable throwable)
            throws Throwable;

    public int getMode()
    {
        // Probes that are not AbstractAnnotationProbe get mode 1, the same value as
        // AbstractAnnotationProbe.TYPE_ONE.
        if (probe instanceof AbstractAnnotationProbe)
        {
            return ((AbstractAnnotationProbe) probe).getMode();
        }
        return 1;
    }

    public InterceptionMethod[] resolveInterceptionMethods()
    {
        // Yields null for probes that do not implement InterceptorProbe, so callers must handle a
        // null array.
        return probe instanceof InterceptorProbe ? ((InterceptorProbe) probe).getInterceptionMethods() : null;
    }


    protected InterceptionAdapter(Probe probe)
    {
        this.probe = probe;
    }
    protected Probe probe;



    public abstract int getIndex();


}
