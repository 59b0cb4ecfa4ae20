/*
 * Keeps a registry of interception definitions keyed by integer id. It forwards enter, exit and
 * exception callbacks from instrumented code to each definition's probe, and hands definitions to
 * native code. registerInterceptions(Set) assigns ids, reusing the id of an equal definition
 * already registered, and swaps in a new id map. It then passes the new definitions to the native
 * registerInterceptions0, together with reflective handles to fields and to the public static
 * helpers getDefinedMethods, isInterceptedClass and getClassLoaderContextId. The callbacks only
 * reach probes while recording is switched on through setInterceptionRecording(true).
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.context.InterceptionProbe;
import com.zendeno.agent.util.AdviceSpec;
import com.zendeno.agent.util.ClassLoaderContext;
import com.zendeno.agent.util.SubclassNameCollector;
import com.zendeno.agent.util.collection.idmap.IdHashMap;
import com.zendeno.agent.util.collection.idmap.IdMap;
import com.zendeno.api.agent.probe.InterceptionMethod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This class contains methods invoked from instrumented code and looked up by name.
 */
public class InterceptionCallee {

    /**
     * Gate for the three __ejt_i_ callbacks; while false they return at once without looking up a
     * definition, and it starts out false.
     */
    private static boolean interceptionRecording;
    /**
     * Replaced as a whole by registerInterceptions(Set) rather than edited in place, and also
     * keeps definitions that a later set no longer contains.
     */
    private static IdMap<AdviceSpec> idToInterceptionDefinition = new IdHashMap<AdviceSpec>();
    /**
     * Starts at 1, so 0 is never assigned as an id; it only advances for definitions that have no
     * equal already registered.
     */
    private static int nextInterceptorId = 1;

    private static native void registerInterceptions0(boolean enabled, AdviceSpec[] interceptionDefinitions, Field customClassNameField, Field customMethodNameField, Field customSignatureField, Field nativePeerField1, Field nativePeerField2, Field nativePeerField3, Field nativePeerField4, Field nativePeerField5, Field nativePeerField6, Field nativePeerField7, Field nativePeerField8, Field nativePeerField9, Field nativePeerField10, Class<InterceptionCallee> interceptionCalleeClass, Method getDefinedMethods, Method isInterceptedClassMethod, Method getClassLoaderContextIdMethod);
    /**
     * Receives Set.add and the collector's add method as reflective handles, plus a direct buffer
     * and its capacity.
     */
    private static native void addSubclassNames0(Method set_add, SubclassNameCollector<Set<String>> subclassNameCollector, ByteBuffer sourceNames, int buffersize, Method subclassNameCollector_add);

    public static native void setCustomProbeLoader(ClassLoader customProbeLoader);

    /**
     * The buffer is direct so native code can address its memory, and its size comes from the
     * collector. If a reflective lookup fails, the stack trace is printed and no native call is
     * made.
     */
    public static void getSubclassNames(Map<String, Set<String>> classNameToSubclassNames)
    {
        try {
            SubclassNameCollector subclassNameCollector = new SubclassNameCollector(classNameToSubclassNames);
            ByteBuffer sourceNames = ByteBuffer.allocateDirect(subclassNameCollector.getBufferSize());
            addSubclassNames0(Set.class.getMethod("add", Object.class), subclassNameCollector, sourceNames, sourceNames.capacity(), SubclassNameCollector.getAddMethod());
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    public static void setInterceptionRecording(boolean interceptionRecording)
    {
        InterceptionCallee.interceptionRecording = interceptionRecording;
    }

    /**
     * Looks up the definition by interceptorId and passes the receiver, caller details and
     * arguments to its probe's onEnter. An unknown id or a definition without a probe is ignored.
     * Any Throwable from the probe goes to ProbeHandler.handleThrowable instead of propagating
     * into the instrumented method.
     */
    public static void __ejt_i_enter(int interceptorId, Class callerClass, String methodName, String methodSignature, String callerMethodName, Object methodInstance, Object[] methodArguments)
    {
        if (!interceptionRecording) {
            return;
        }
        AdviceSpec interceptionDefinition = idToInterceptionDefinition.get(interceptorId);
        if (interceptionDefinition != null) {
            InterceptionProbe probe = interceptionDefinition.getProbe();
            if (probe != null) {
                try {
                    probe.onEnter(methodInstance, callerClass, methodName, methodSignature, callerMethodName, methodArguments);
                } catch(Throwable t) {
                    ProbeHandler.handleThrowable(t);
                }
            }
        }
    }

    /**
     * Same gating, lookup and error handling as __ejt_i_enter, but passes the return value to
     * onExit; the return object comes first in this parameter list.
     */
    public static void __ejt_i_exit(Object returnObject, int interceptorId, Class callerClass, String methodName, String methodSignature, String callerMethodName)
    {
        if (!interceptionRecording) {
            return;
        }
        AdviceSpec interceptionDefinition = idToInterceptionDefinition.get(interceptorId);
        if (interceptionDefinition != null) {
            InterceptionProbe probe = interceptionDefinition.getProbe();
            if (probe != null) {
                try {
                    probe.onExit(callerClass, methodName, methodSignature, callerMethodName, returnObject);
                } catch(Throwable t) {
                    ProbeHandler.handleThrowable(t);
                }
            }
        }
    }

    /**
     * Same gating, lookup and error handling as __ejt_i_enter, but hands the thrown exception to
     * onException.
     */
    public static void __ejt_i_exception(Throwable exception, int interceptorId, Class callerClass, String methodName, String methodSignature, String callerMethodName)
    {
        if (!interceptionRecording) {
            return;
        }
        AdviceSpec interceptionDefinition = idToInterceptionDefinition.get(interceptorId);
        if (interceptionDefinition != null) {
            InterceptionProbe probe = interceptionDefinition.getProbe();
            if (probe != null) {
                try {
                    probe.onException(callerClass, methodName, methodSignature, callerMethodName, exception);
                } catch(Throwable t) {
                    ProbeHandler.handleThrowable(t);
                }
            }
        }
    }


    /**
     * Returns the values of the current id map, which also include definitions kept after being
     * dropped from a later set.
     */
    public static Collection<AdviceSpec> getNoProbeMethods()
    {
        return idToInterceptionDefinition.values();
    }

    /**
     * Maps each registered definition to itself so that a new definition that is equal to it, by
     * AdviceSpec.equals and hashCode, can find the old instance and take over its id.
     */
    private static Map<AdviceSpec, AdviceSpec> getInterceptionMethodMap()
    {
        Map<AdviceSpec, AdviceSpec> interceptionMethodMap = new HashMap<AdviceSpec, AdviceSpec>();
        for(AdviceSpec interceptionDefinition: idToInterceptionDefinition.values()) {
            interceptionMethodMap.put(interceptionDefinition, interceptionDefinition);
        }
        return interceptionMethodMap;
    }

    /**
     * Example: with A at id 1, C at id 2 and nextInterceptorId 3, registering {A', B} where A'
     * equals A gives A' id 1 and B id 3. C stays in the map under id 2, so callbacks carrying id 2
     * still find it, but only A' and B are passed to native registration.
     */
    public static void registerInterceptions(Set<AdviceSpec> interceptionDefinitions)
    {
        IdHashMap<AdviceSpec> newIdToInterceptionMethod = new IdHashMap<AdviceSpec>();
        Map<AdviceSpec, AdviceSpec> interceptionMethodMap = getInterceptionMethodMap();
        for(AdviceSpec newInterceptionDefinition : interceptionDefinitions) {
            AdviceSpec definition = interceptionMethodMap.get(newInterceptionDefinition);
            if (definition == null) {
                newInterceptionDefinition.setId(nextInterceptorId++);
            } else {
                newInterceptionDefinition.setId(definition.getId());
            }
            newIdToInterceptionMethod.put(newInterceptionDefinition.getId(), newInterceptionDefinition);
        }
        // Taken before old definitions are merged back, so the array holds only the new set.
        AdviceSpec[] newInterceptionDefinitionArray = convertToArray(newIdToInterceptionMethod);
        for(AdviceSpec oldInterceptionDefinition : interceptionMethodMap.keySet()) {
            if (!interceptionDefinitions.contains(oldInterceptionDefinition)) {
                newIdToInterceptionMethod.put(oldInterceptionDefinition.getId(), oldInterceptionDefinition);
            }
        }

        // Assigned before the native call, which is handed isInterceptedClass and so may resolve
        // ids through this map during registration.
        idToInterceptionDefinition = newIdToInterceptionMethod;
        registerInterceptions(newInterceptionDefinitionArray, false);

        // release resources
        for(AdviceSpec interceptionDefinition : idToInterceptionDefinition.values()) {
            // Method sets are dropped only after registerInterceptions0 has returned, because
            // native registration reads them through getDefinedMethods.
            interceptionDefinition.setMethods(null);
        }
    }

    /**
     * Sizes the array to the map and fills it in the map's iteration order.
     */
    private static AdviceSpec[] convertToArray(IdHashMap<AdviceSpec> newIdToInterceptionMethod)
    {
        AdviceSpec[] newInterceptionDefinitionArray = new AdviceSpec[newIdToInterceptionMethod.size()];
        int i = 0;
        for(AdviceSpec newInterceptionDefinition : newIdToInterceptionMethod.values()) {
            newInterceptionDefinitionArray[i++] = newInterceptionDefinition;
        }
        return newInterceptionDefinitionArray;
    }

    /**
     * Handed to native code as a Method. Returns false for an unknown id or a definition without a
     * probe, and otherwise defers to the probe.
     */
    public static boolean isInterceptedClass(int interceptorId, String className)
    {
        AdviceSpec interceptionDefinition = idToInterceptionDefinition.get(interceptorId);
        if (interceptionDefinition != null) {
            InterceptionProbe probe = interceptionDefinition.getProbe();
            if(probe != null) {
                return probe.isInterceptedClass(className);
            }
        }
        return false;
    }

    /**
     * Returns null, not an empty array, when the definition has no method set, as after
     * registerInterceptions(Set) has cleared it.
     */
    public static InterceptionMethod[] getDefinedMethods(AdviceSpec interceptionDefinition)
    {
        Set<InterceptionMethod> definedMethods = interceptionDefinition.getMethods();
        if(definedMethods != null) {
            return definedMethods.toArray(new InterceptionMethod[0]);
        }
        return null;
    }

    /**
     * Returns 0 when the definition has no class loader context.
     */
    public static int getClassLoaderContextId(AdviceSpec interceptionDefinition)
    {
        ClassLoaderContext classLoaderContext = interceptionDefinition.getClassLoaderContext();
        if(classLoaderContext != null) {
            return classLoaderContext.getId();
        }
        return 0;
    }

    /**
     * The field names must exist on InterceptionMethod and AdviceSpec, and the three helpers must
     * stay public with these signatures because getMethod finds only public methods. A failed
     * lookup prints the stack trace and skips native registration entirely.
     */
    public static void registerInterceptions(AdviceSpec[] interceptionDefinitions, boolean failOnParsingErrors)
    {
        try {
            registerInterceptions0(failOnParsingErrors,
                    interceptionDefinitions,
                    InterceptionMethod.class.getDeclaredField("className"),
                    InterceptionMethod.class.getDeclaredField("methodName"),
                    InterceptionMethod.class.getDeclaredField("methodSignature"),
                    AdviceSpec.class.getDeclaredField("G"),
                    AdviceSpec.class.getDeclaredField("I"),
                    AdviceSpec.class.getDeclaredField("H"),
                    AdviceSpec.class.getDeclaredField("Q"),
                    AdviceSpec.class.getDeclaredField("N"),
                    AdviceSpec.class.getDeclaredField("M"),
                    AdviceSpec.class.getDeclaredField("F"),
                    AdviceSpec.class.getDeclaredField("J"),
                    AdviceSpec.class.getDeclaredField("R"),
                    AdviceSpec.class.getDeclaredField("S"),
                    AdviceSpec.class.getDeclaredField("T"),
                    InterceptionCallee.class,
                    InterceptionCallee.class.getMethod("getDefinedMethods", AdviceSpec.class),
                    InterceptionCallee.class.getMethod("isInterceptedClass", int.class, String.class),
                    InterceptionCallee.class.getMethod("getClassLoaderContextId", AdviceSpec.class));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }
}
