/*
 * Wraps a probe so that interceptors can find its interception points and its generated callee
 * class. getInterceptionDefinitions turns either kind of probe into one array of definitions.
 * getCalleeClassName builds the callee class name from a base class name and the index that each
 * subclass supplies through getProbeIndex. injectProbeFields uses those names to load each callee
 * class and hand it its probe through a public static field. The static flag is one value shared
 * by all wrappers.
 */
package com.zendeno.agent.probe.interceptor;

import com.zendeno.agent.probe.InternalProbe;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorProbe;
import com.zendeno.api.agent.probe.Probe;

import java.util.List;

/**
 * Wraps a probe and provides its interception definitions and the names of its callee classes
 */
public abstract class ProbeBase implements ConfigurableProbe {

    /**
     * Appended last in every callee class name built by the base scheme.
     */
    private static final String CALLEE_SUFFIX = "Callee";

    protected final Probe probe;

    /**
     * Static, so one value is shared by every ProbeBase subclass and instance; it changes only
     * through setFlag.
     */
    private static boolean flag;

    /**
     * Only wrappers whose probe is an InternalProbe are handled, and the names come from
     * getCalleeClassName, so subclass overrides apply. Any Throwable, such as a missing class or a
     * missing field, is swallowed and that callee's field stays unset, so one failure doesn't stop
     * the loop.
     */
    public static void injectProbeFields(List<ProbeBase> probeIds, String orgClassName) {
        for (ProbeBase nested : probeIds) {
            if (nested.getProbe() instanceof InternalProbe) {
                try {
                    Class cl = Class.forName(nested.getCalleeClassName(orgClassName));
                    // Passing null as the target writes a static field, so the callee class must
                    // declare a public static field named probe whose type accepts this probe.
                    cl.getField("probe").set(null, nested.getProbe());
                } catch (Throwable e) {
                    // if the callee class couldn't be loaded, we don't inject
                }
            }
        }
    }

    public abstract int getProbeIndex();

    protected ProbeBase(Probe probe) {
        this.probe = probe;
    }

    /**
     * InternalProbe definitions are returned as the probe gives them, while InterceptorProbe
     * methods are converted one by one. The result is null when the probe is neither kind or when
     * the InterceptorProbe returns no methods.
     */
    public InterceptionDefinition[] getInterceptionDefinitions() {
        if (probe instanceof InternalProbe) {
            return ((InternalProbe) probe).getInterceptionMethods();
        } else if (probe instanceof InterceptorProbe) {
            InterceptionMethod[] interceptionMethods = ((InterceptorProbe) this.probe).getInterceptionMethods();
            if (interceptionMethods == null) {
                return null;
            }
            InterceptionDefinition[] defs = new InterceptionDefinition[interceptionMethods.length];
            for (int i = 0; i < defs.length; i++) {
                // Each converted entry gets flags 0 and is then marked with asInterceptorProbe.
                defs[i] = new InterceptionDefinition(interceptionMethods[i].getClassName(), interceptionMethods[i].getMethodName(), interceptionMethods[i].getMethodSignature(), 0).asInterceptorProbe();
            }
            return defs;
        }

        return null;
    }

    public Probe getProbe() {
        return probe;
    }

    /**
     * Example: base "Foo" with probe index 3 gives "FooP3Callee", and index -2 gives
     * "FooPM2Callee".
     */
    public String getCalleeClassName(String baseClassName) {
        return baseClassName + getProbeSuffix() + CALLEE_SUFFIX;
    }

    protected String getProbeSuffix() {
        return "P" + formatIndex(getProbeIndex());
    }

    protected final String formatIndex(int id) {
        // A negative id is written as 'M' followed by its magnitude, so -4 becomes "M4", and 7
        // stays "7".
        return id < 0 ? 'M' + String.valueOf(-id) : String.valueOf(id);
    }

    public static boolean isFlagSet() {
        return flag;
    }

    public static void setFlag(boolean facultative) {
        ProbeBase.flag = facultative;
    }
}
