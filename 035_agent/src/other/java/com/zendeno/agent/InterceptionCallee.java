/*
 * Keeps a static table from integer interceptor ids to HookSpec definitions and provides the
 * entry, exit and exception hooks that instrumented methods call with their id. Each hook does
 * nothing while recording is off or the id is unknown; otherwise it forwards to the spec's
 * ProbeHook and routes any failure to ProbeHandler.handleThrowable. registerInterceptions assigns
 * ids, reusing the id of an equal spec already registered, then publishes the merged table. It
 * then passes only the incoming specs to native code, along with reflective field and method
 * handles that let native code read each spec and call back getDefinedMethods and
 * isInterceptedClass. After that, each spec's method set is cleared.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.hook.ProbeHook;
import com.zendeno.agent.util.HookSpec;
import com.zendeno.agent.util.SubclassNameSet;
import com.zendeno.agent.util.collection.intmap.IdHashMap;
import com.zendeno.agent.util.collection.intmap.IdMap;
import com.zendeno.api.agent.probe.InterceptionMethod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class InterceptionCallee {

    /**
     * Starts false, so no hook dispatches anything until setInterceptionRecording(true) is called.
     */
    static private boolean interceptionRecording = false;

    /**
     * Replaced as a whole by registerInterceptions rather than changed in place, so a lookup sees
     * either the old table or the new one.
     */
    static private IdMap<HookSpec> idToInterceptionDefinition = new IdHashMap<>();

    /**
     * Ids start at 1 and only grow; a new id is drawn only for a spec with no equal spec already
     * registered.
     */
    static private int nextInterceptorId = 1;

    private static native void registerInterceptions0(boolean mismatch, HookSpec[] interceptions, Field classNameField, Field methodName, Field methodSignature,
                                                      Field callSiteType, Field interceptionMethodType, Field remoteCallSiteType, Field payloadType, Field asyncType, Field remoteTagType, Field
                                                              ignoreType, Field prefIdType, Field pfeType, Field id, Field remoteTag,
                                                      Class<InterceptionCallee> interceptionCalleeClass, Method getDefinedMethodsMethod, Method isInterceptedClassMethod);

    private static native void addSubclassNames0(Method addToSet, SubclassNameSet<Set<String>> subclassNames, ByteBuffer buf, int minimumLength, Method sizeMethod);

    public static native void setCustomProbeLoader(ClassLoader customProbeLoader);

    public static void getSubclassNames(Map<String, Set<String>> subclassNamesMap) {
        try {

            SubclassNameSet subclassNames = new SubclassNameSet(subclassNamesMap);

            // The direct buffer is sized from byteSize, and its capacity is passed to native code
            // as the minimum length it may rely on.
            int minimumLength = subclassNames.byteSize();
            ByteBuffer buf = ByteBuffer.allocateDirect(minimumLength);

            // Set.add is passed as a reflective Method so native code can add names into the sets.
            // If it cannot be looked up, the trace is printed and the map stays as it was.
            addSubclassNames0(java.util.Set.class.getMethod("add", Object.class), subclassNames, buf, buf.capacity(), SubclassNameSet.addMethod());
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }    

    public static void setInterceptionRecording(boolean interceptionRecording) {
        InterceptionCallee.interceptionRecording = interceptionRecording;
    }

    /**
     * Entry hook of intercepted methods; dispatches to the hook registered for the interceptor id.
     */
    public static void __ejt_i_enter(int interceptorId, Class c, String methodName, String methodSignature, String signature, Object _this, Object[] params) {
        if (!interceptionRecording) {
            return;
        }
        // An id with no registered spec, for example one from an earlier registration that was
        // since dropped, returns silently.
        HookSpec hookSpec = idToInterceptionDefinition.get(interceptorId);
        if (hookSpec == null) {
            return;
        }
        ProbeHook callee = hookSpec.getCallback();
        if (callee != null) {
            // Exceptions from the hook are caught here so that they never propagate into the
            // instrumented method.
            try {
                callee.onEnter(_this, c, methodName, methodSignature, signature, params);
            } catch (Throwable t) {
                ProbeHandler.handleThrowable(t);
            }
        }
    }

    public static void __ejt_i_exit(Object returnValue, int interceptorId, Class c, String methodName, String methodSignature,
                                    String interceptionMethodDescription) {
        if (!interceptionRecording) {
            return;
        }
        HookSpec hookSpec = idToInterceptionDefinition.get(interceptorId);
        if (hookSpec == null) {
            return;
        }
        ProbeHook callee = hookSpec.getCallback();
        if (callee != null) {
            try {
                callee.onExit(c, methodName, methodSignature, interceptionMethodDescription, returnValue);
            } catch (Throwable t) {
                ProbeHandler.handleThrowable(t);
            }
        }
    }

    /**
     * The throwable raised by the instrumented method arrives first; a failure inside the hook
     * itself is reported separately as t2.
     */
    public static void __ejt_i_exception(Throwable t, int interceptorId, Class c, String methodName, String methodSignature,
                                         String interceptionMethodDescription) {
        if (!interceptionRecording) {
            return;
        }
        HookSpec hookSpec = idToInterceptionDefinition.get(interceptorId);
        if (hookSpec == null) {
            return;
        }
        ProbeHook callee = hookSpec.getCallback();
        if (callee != null) {
            try {
                callee.onException(c, methodName, methodSignature, interceptionMethodDescription, t);
            } catch (Throwable t2) {
                ProbeHandler.handleThrowable(t2);
            }
        }
    }

    /**
     * Returns the values of the current table, which include every registered spec.
     */
    public static Collection<HookSpec> getNoProbeMethods() {
        return idToInterceptionDefinition.values();
    }

    /**
     * Maps each spec to itself so that an incoming spec that is equal but a different instance can
     * find the registered instance and its id.
     */
    private static Map<HookSpec, HookSpec> getInterceptionMethodMap() {
        Map<HookSpec, HookSpec> map = new HashMap<>();
        for (HookSpec hookSpec : idToInterceptionDefinition.values()) {
            map.put(hookSpec, hookSpec);
        }
        return map;
    }

    public static void registerInterceptions(Set<HookSpec> interceptions) {
        IdHashMap<HookSpec> results = new IdHashMap<>();

        Map<HookSpec, HookSpec> interceptionMethodMap = getInterceptionMethodMap();

        for (HookSpec hookSpec : interceptions) {
            // For example, if an equal spec is registered with id 4, the incoming spec also gets
            // 4. Otherwise it takes the counter value, say 7, and the counter moves to 8.
            HookSpec existing = interceptionMethodMap.get(hookSpec);
            if (existing == null) {
                hookSpec.setId(nextInterceptorId++);
            } else {
                hookSpec.setId(existing.getId());
            }
            results.put(hookSpec.getId(), hookSpec);
        }

        // Taken before older specs are merged in, so native registration receives only the
        // incoming set.
        HookSpec[] toRegister = convertToArray(results);

        // add the other existing definitions
        for (HookSpec hookSpec : interceptionMethodMap.keySet()) {
            // Specs that are registered but not in this call keep their ids in the new table, so
            // hooks already carrying those ids still dispatch.
            if (!interceptions.contains(hookSpec)) {
                results.put(hookSpec.getId(), hookSpec);
            }
        }

        // Published before the native call, so isInterceptedClass calls made during registration
        // already see the new ids.
        idToInterceptionDefinition = results;

        registerInterceptions(toRegister, false);

        for (HookSpec hookSpec : idToInterceptionDefinition.values()) {
            // Cleared only after native registration, because native code reads the method sets
            // through getDefinedMethods during that call. Afterwards it returns null for these
            // specs.
            hookSpec.setMethods(null);
        }
    }

    /**
     * Passed to native code as a callback. Returns false when the id is unknown or its spec has no
     * hook; otherwise the hook decides by class name.
     */
    public static boolean isInterceptedClass(int interceptorId, String intercepted) {
        HookSpec hookSpec = idToInterceptionDefinition.get(interceptorId);
        if (hookSpec == null || hookSpec.getCallback() == null) {
            return false;
        }
        return hookSpec.getCallback().matchesClass(intercepted);
    }

    public static InterceptionMethod[] getDefinedMethods(HookSpec hookSpec) {
        // Called from native code to get the methods defined for this interception.
        Set<InterceptionMethod> methods = hookSpec.getMethods();
        if (methods != null) {
            // Returns an array of the spec's methods, or null once the set has been cleared after
            // registration.
            return methods.toArray(new InterceptionMethod[0]);
        }
        return null;
    }

    /**
     * isInternal is passed as the first native argument. The reflective handles are looked up on
     * every call; if any is missing, the trace is printed and native registration is skipped
     * entirely.
     */
    public static void registerInterceptions(HookSpec[] interceptions, boolean isInternal) {
        try {
            registerInterceptions0(isInternal, interceptions,
                    InterceptionMethod.class.getDeclaredField("className"), InterceptionMethod.class.getDeclaredField("methodName"),
                    InterceptionMethod.class.getDeclaredField("methodSignature"), HookSpec.class.getDeclaredField("E"), HookSpec.class.getDeclaredField("G"),
                    HookSpec.class.getDeclaredField("F"), HookSpec.class.getDeclaredField("O"), HookSpec.class.getDeclaredField("L"), HookSpec.class.getDeclaredField("K"),
                    HookSpec.class.getDeclaredField("M"), HookSpec.class.getDeclaredField("D"), HookSpec.class.getDeclaredField("H"), HookSpec.class.getDeclaredField("P"),
                    HookSpec.class.getDeclaredField("Q"), InterceptionCallee.class, InterceptionCallee.class.getMethod("getDefinedMethods", HookSpec.class),
                    InterceptionCallee.class.getMethod("isInterceptedClass", Integer.TYPE, String.class));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    private static HookSpec[] convertToArray(IdHashMap<HookSpec> results) {
        // The array is filled in the map's iteration order and sized exactly to its entry count.
        HookSpec[] result = new HookSpec[results.size()];
        int i = 0;
        for (HookSpec hook : results.values()) {
            result[i++] = hook;
        }
        return result;
    }

}
