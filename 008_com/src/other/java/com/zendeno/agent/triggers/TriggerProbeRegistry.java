/*
 * Single shared probe that routes intercepted enters and exits to the TriggerInterceptors
 * registered for that method. Handlers are keyed by a MethodKey made of method name, interceptor
 * id and signature. Registration fills a pending map, and commitPending swaps it into the map that
 * lookups read, so a reload becomes visible in one step. The first intercepted entry calls
 * TriggerManager.initialize, which reads the config and performs those registrations.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.probe.BaseProbe;
import com.zendeno.agent.probe.ProbeInterceptorContext;
import com.zendeno.agent.triggers.config.Settings;
import com.zendeno.agent.util.FileUtil;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class TriggerProbeRegistry extends BaseProbe {
    private static TriggerProbeRegistry instance = new TriggerProbeRegistry();
    private HashMap handlersByKey = new HashMap();
    /**
     * Staging map that the register methods fill and commitPending publishes.
     */
    private HashMap pendingHandlers = new HashMap();
    private boolean initialized = false;
    /**
     * One reusable key per thread, overwritten before each lookup; it is only passed to get and
     * never stored in a map.
     */
    private ThreadLocal currentKey = new ThreadLocal() {
        protected Object initialValue() {
            return new MethodKey();
        }
    };

    public static TriggerProbeRegistry getInstance() {
        return instance;
    }

    private TriggerProbeRegistry() {
    }

    /**
     * Called from TriggerManager.updateConfig. Clearing initialized makes the next entry call
     * TriggerManager.initialize again.
     */
    public void reset() {
        handlersByKey = new HashMap();
        pendingHandlers = new HashMap();
        initialized = false;
    }

    public InterceptionMethod[] getInterceptionMethods() {
        return null;
    }

    public void interceptionEnter(InterceptorContext interceptorContext, Object instance,
                                  Class clazz, String methodOrFieldName, String interceptorId,
                                  String signature, Object[] parameters) {
        // After its first run, initialize returns the cached element, so a repeated call here does
        // not reload.
        if (!initialized) {
            TriggerManager.initialize();
            initialized = true;
        }
        MethodKey currentKey = (MethodKey)this.currentKey.get();
        currentKey.set(methodOrFieldName, interceptorId, signature);
        TriggerInterceptor[] handlers =
                (TriggerInterceptor[])handlersByKey.get(currentKey);
        // With no entry for the key, no trigger watches this method and the call passes through
        // untouched.
        if (handlers != null) {
            for (int i = 0; i < handlers.length; i++) {
                handlers[i].interceptionEnter(interceptorContext, instance,
                        clazz, methodOrFieldName, interceptorId, signature, parameters);
            }
        }
    }

    public void interceptionExit(InterceptorContext interceptorContext, Object instance,
                                 Class clazz, String methodOrFieldName, String interceptorId,
                                 String signature, Object returnValue) {
        // Exits do not initialize; before the first entry the live map is empty and nothing is
        // dispatched.
        MethodKey currentKey = (MethodKey)this.currentKey.get();
        currentKey.set(methodOrFieldName, interceptorId, signature);
        TriggerInterceptor[] handlers =
                (TriggerInterceptor[])handlersByKey.get(currentKey);
        if (handlers != null) {
            for (int i = 0; i < handlers.length; i++) {
                handlers[i].interceptionExit(interceptorContext, instance,
                        clazz, methodOrFieldName, interceptorId, signature, returnValue);
            }
        }
    }

    public void interceptionExceptionExit(InterceptorContext interceptorContext, Object instance,
                                          Class clazz, String methodOrFieldName, String interceptorId,
                                          String signature, Throwable exception) {
        MethodKey currentKey = (MethodKey)this.currentKey.get();
        currentKey.set(methodOrFieldName, interceptorId, signature);
        TriggerInterceptor[] handlers =
                (TriggerInterceptor[])handlersByKey.get(currentKey);
        if (handlers != null) {
            for (int i = 0; i < handlers.length; i++) {
                handlers[i].interceptionExceptionExit(interceptorContext, instance,
                        clazz, methodOrFieldName, interceptorId, signature, exception);
            }
        }
    }

    /**
     * One interceptor is shared by every method listed under methods. Each key's array is copied
     * and grown by one rather than changed in place, so arrays already published stay as they
     * were. Example: a key holding [h1] gets a new array [h1, handler].
     */
    public TriggerHandle registerMethodTrigger(Settings triggerConfig, List actions) throws IOException {
        TriggerInterceptor handler = new TriggerInterceptor(actions,
                TriggerHandle.getBoolean(triggerConfig, "ignoreRecursiveCalls"));

        Settings methodsE = FileUtil.getChild(triggerConfig, "methods");

        Vector methodElements = methodsE.getChildren();

        for (int i = 0; i < methodElements.size(); i++) {
            Settings methodE = (Settings)methodElements.get(i);
            MethodKey key = new MethodKey(methodE);

            TriggerInterceptor[] oldHandlers =
                    (TriggerInterceptor[])pendingHandlers.get(key);
            TriggerInterceptor[] newHandlers;
            if (oldHandlers == null) {
                newHandlers = new TriggerInterceptor[1];
                newHandlers[0] = handler;
            } else {
                newHandlers = new TriggerInterceptor[oldHandlers.length + 1];
                System.arraycopy(oldHandlers, 0, newHandlers, 0, oldHandlers.length);
                newHandlers[oldHandlers.length] = handler;
            }
            pendingHandlers.put(key, newHandlers);
        }
        // The handle copies the trigger's configured enabled state into the shared interceptor.
        return new RegisteredTrigger(triggerConfig, handler);
    }

    /**
     * Same staging as registerMethodTrigger, but the keys come ready-made from the probe config
     * and the interceptor carries only the probe.
     */
    public TriggerHandle registerProbeTrigger(Collection methods, boolean ignoreRecursion, ProbeInterceptorContext probe) throws IOException {
        TriggerInterceptor handler = new TriggerInterceptor(probe, ignoreRecursion);
        Iterator it = methods.iterator();
        while (it.hasNext()) {
            MethodKey key = (MethodKey)it.next();

            TriggerInterceptor[] oldHandlers =
                    (TriggerInterceptor[])pendingHandlers.get(key);
            TriggerInterceptor[] newHandlers;
            if (oldHandlers == null) {
                newHandlers = new TriggerInterceptor[1];
                newHandlers[0] = handler;
            } else {
                newHandlers = new TriggerInterceptor[oldHandlers.length + 1];
                System.arraycopy(oldHandlers, 0, newHandlers, 0, oldHandlers.length);
                newHandlers[oldHandlers.length] = handler;
            }
            pendingHandlers.put(key, newHandlers);
        }
        return new RegisteredTrigger(handler);
    }

    /**
     * The pending map becomes the live map as it is, and a new empty map takes later
     * registrations. Calling this with nothing staged therefore empties the live map.
     */
    public void commitPending() {
        handlersByKey = pendingHandlers;
        pendingHandlers = new HashMap();
    }
}
