/*
 * Base for handlers that wrap one probe and derive a generated class name from the probe's package
 * and the probe index. registerProbeFields uses that name to load each class and store the probe
 * in its public static probe field.
 */
package com.zendeno.agent.probe.intercept;

import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorProbe;
import com.zendeno.api.agent.probe.Probe;

import java.util.Iterator;
import java.util.List;

public abstract class ProbeDelegate implements InterceptorHandler {
    protected Probe probe;

    // Sets the static "probe" field of each interceptor probe's generated class
    public static void registerProbeFields(List probeList, String postfix) {
        Iterator iter = probeList.iterator();
        while (iter.hasNext()) {
            // Each element must be a ProbeDelegate, because this cast sits outside the try; load
            // or field errors are swallowed and that probe is skipped.
            ProbeDelegate pd = (ProbeDelegate) iter.next();
            if (pd.getProbe() instanceof AbstractProbe) {
                try {
                    Class cls = Class.forName(pd.buildClassName(postfix));
                    cls.getField("probe").set(null, pd.getProbe());
                } catch (Throwable t) {
                    // ignore
                }
            }
        }
    }

    protected ProbeDelegate(Probe probe) {
        this.probe = probe;
    }

    public abstract int getProbeIndex();

    public InterceptionMethod[] getInterceptionMethods() {
        return probe instanceof InterceptorProbe ? ((InterceptorProbe) probe).getInterceptionMethods() : null;
    }

    public Probe getProbe() {
        return probe;
    }

    public String buildClassName(String postfix) {
        // With package a.b, index 5 and postfix "X", the name is "a.b.P5X".
        return getProbe().getClass().getPackage().getName() + "." + getProbeSuffix() + postfix;
    }

    // negative indices are encoded as "PM<n>"
    protected String getProbeSuffix() {
        // Index 5 gives "P5" and -3 gives "PM3"; Integer.MIN_VALUE negates to itself, giving
        // "PM-2147483648".
        return "P" + (getProbeIndex() < 0 ? "M" + -getProbeIndex() : Integer.valueOf(getProbeIndex()));
    }


}
