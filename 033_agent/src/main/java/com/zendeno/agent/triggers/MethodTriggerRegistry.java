/*
 * Acts as a single shared probe that routes every intercepted method event to the
 * MethodTriggerProbes registered for that method. Registrations only go into
 * pendingProbesByMethod. commitPending makes that map the active probesByMethod, which the three
 * interception callbacks read. Each lookup reuses a per-thread MethodKey filled from the
 * callback's class, method and signature. The first interceptionEnter after construction or reset
 * runs TriggerManager.initialize before looking anything up.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.probe.AbstractAnnotationProbe;
import com.zendeno.agent.probe.ProbeInterceptorContext;
import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;
import com.zendeno.agent.util.ConfigUtil;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class MethodTriggerRegistry
extends AbstractAnnotationProbe {
    private static MethodTriggerRegistry instance = new MethodTriggerRegistry();
    /**
     * Maps each MethodKey to an array of probes. commitPending and stop replace this reference
     * instead of mutating the map, so the callbacks only read maps that are no longer written to.
     */
    private HashMap probesByMethod = new HashMap();
    private HashMap pendingProbesByMethod = new HashMap();
    private boolean initialized = false;
    /**
     * A thread's key is reused for every lookup that thread makes; it is updated in place and
     * never stored in a map.
     */
    private ThreadLocal currentMethod = new ThreadLocal() {
        protected Object initialValue() {
            return new MethodKey();
        }
    };

    public static MethodTriggerRegistry getInstance() {
        return instance;
    }

    private MethodTriggerRegistry() {
    }

    /**
     * Clearing initialized makes the next interceptionEnter run TriggerManager.initialize again.
     */
    public void reset() {
        this.probesByMethod = new HashMap();
        this.pendingProbesByMethod = new HashMap();
        this.initialized = false;
    }

    public InterceptionMethod[] getInterceptionMethods() {
        return null;
    }

    public void interceptionEnter(InterceptorContext interceptorContext, Object object, Class clazz, String string, String string2, String string3, Object[] objectArray) {
        if (!this.initialized) {
            TriggerManager.initialize();
            this.initialized = true;
        }
        MethodKey methodKey = (MethodKey)this.currentMethod.get();
        methodKey.update(string, string2, string3);
        // A missing entry means no trigger is watching this method, and the callback does nothing
        // further.
        MethodTriggerProbe[] methodTriggerProbeArray = (MethodTriggerProbe[])this.probesByMethod.get(methodKey);
        if (methodTriggerProbeArray != null) {
            for (int i = 0; i < methodTriggerProbeArray.length; ++i) {
                methodTriggerProbeArray[i].interceptionEnter(interceptorContext, object, clazz, string, string2, string3, objectArray);
            }
        }
    }

    public void interceptionExceptionExit(InterceptorContext interceptorContext, Object object, Class clazz, String string, String string2, String string3, Throwable throwable) {
        MethodKey methodKey = (MethodKey)this.currentMethod.get();
        methodKey.update(string, string2, string3);
        MethodTriggerProbe[] methodTriggerProbeArray = (MethodTriggerProbe[])this.probesByMethod.get(methodKey);
        if (methodTriggerProbeArray != null) {
            for (int i = 0; i < methodTriggerProbeArray.length; ++i) {
                methodTriggerProbeArray[i].interceptionExceptionExit(interceptorContext, object, clazz, string, string2, string3, throwable);
            }
        }
    }

    public void interceptionExit(InterceptorContext interceptorContext, Object object, Class clazz, String string, String string2, String string3, Object object2) {
        MethodKey methodKey = (MethodKey)this.currentMethod.get();
        methodKey.update(string, string2, string3);
        MethodTriggerProbe[] methodTriggerProbeArray = (MethodTriggerProbe[])this.probesByMethod.get(methodKey);
        if (methodTriggerProbeArray != null) {
            for (int i = 0; i < methodTriggerProbeArray.length; ++i) {
                methodTriggerProbeArray[i].interceptionExit(interceptorContext, object, clazz, string, string2, string3, object2);
            }
        }
    }

    /**
     * Builds one probe from the action list and the ignoreRecursiveCalls option, then shares it
     * across every listed method. Each method's array grows by copying, so [p1] becomes [p1, p].
     * The probe stays inactive until commitPending, and the returned ProbeTrigger controls its
     * enabled flag.
     */
    public TriggerBase registerMethodTrigger(ConfigElement configElement, List list) throws IOException {
        MethodTriggerProbe methodTriggerProbe = new MethodTriggerProbe(list, TriggerBase.readBooleanOption(configElement, "ignoreRecursiveCalls"));
        Vector vector = ConfigUtil.requireElement(configElement, "methods").getChildren();
        for (int i = 0; i < vector.size(); ++i) {
            ConfigElement configElement2 = (ConfigElement)vector.get(i);
            MethodKey methodKey = new MethodKey(configElement2);
            MethodTriggerProbe[] methodTriggerProbeArray = (MethodTriggerProbe[])this.pendingProbesByMethod.get(methodKey);
            if (methodTriggerProbeArray == null) {
                MethodTriggerProbe[] methodTriggerProbeArray2 = new MethodTriggerProbe[1];
                methodTriggerProbeArray2[0] = methodTriggerProbe;
                methodTriggerProbeArray = methodTriggerProbeArray2;
            } else {
                // A new array is built instead of appending in place, so arrays already visible to
                // the callbacks never change under them.
                MethodTriggerProbe[] methodTriggerProbeArray3 = new MethodTriggerProbe[methodTriggerProbeArray.length + 1];
                System.arraycopy(methodTriggerProbeArray, 0, methodTriggerProbeArray3, 0, methodTriggerProbeArray.length);
                methodTriggerProbeArray3[methodTriggerProbeArray.length] = methodTriggerProbe;
                methodTriggerProbeArray = methodTriggerProbeArray3;
            }
            this.pendingProbesByMethod.put(methodKey, methodTriggerProbeArray);
        }
        return new ProbeTrigger(configElement, methodTriggerProbe);
    }

    /**
     * Same registration path for keys that already exist; ProbeTrigger(probe) enables the probe
     * immediately.
     */
    public TriggerBase registerProbe(Collection collection, boolean bl, ProbeInterceptorContext probeContext2) throws IOException {
        MethodTriggerProbe methodTriggerProbe = new MethodTriggerProbe(probeContext2, bl);
        Iterator iterator = collection.iterator();
        while (iterator.hasNext()) {
            MethodKey methodKey = (MethodKey)iterator.next();
            MethodTriggerProbe[] methodTriggerProbeArray = (MethodTriggerProbe[])this.pendingProbesByMethod.get(methodKey);
            if (methodTriggerProbeArray == null) {
                MethodTriggerProbe[] methodTriggerProbeArray2 = new MethodTriggerProbe[1];
                methodTriggerProbeArray2[0] = methodTriggerProbe;
                methodTriggerProbeArray = methodTriggerProbeArray2;
            } else {
                MethodTriggerProbe[] methodTriggerProbeArray3 = new MethodTriggerProbe[methodTriggerProbeArray.length + 1];
                System.arraycopy(methodTriggerProbeArray, 0, methodTriggerProbeArray3, 0, methodTriggerProbeArray.length);
                methodTriggerProbeArray3[methodTriggerProbeArray.length] = methodTriggerProbe;
                methodTriggerProbeArray = methodTriggerProbeArray3;
            }
            this.pendingProbesByMethod.put(methodKey, methodTriggerProbeArray);
        }
        return new ProbeTrigger(methodTriggerProbe);
    }

    /**
     * No method trigger fires any more; probes registered since the last reset are kept and become
     * active again with commitPending.
     */
    public void stop() {
        this.probesByMethod = new HashMap();
    }

    // makes the probes registered since the last reset the active ones
    public void commitPending() {
        this.probesByMethod = this.pendingProbesByMethod;
        // A fresh pending map keeps later registrations out of the map that has just become
        // active.
        this.pendingProbesByMethod = new HashMap();
    }
}
