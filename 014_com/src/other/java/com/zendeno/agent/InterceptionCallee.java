package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.tracking.InterceptionProbe;
import com.zendeno.agent.util.InterceptionMethodBuilder;
import com.zendeno.agent.util.SubclassNameCollector;
import com.zendeno.agent.util.collections.indexed.IndexedStore;
import com.zendeno.agent.util.collections.indexed.DefaultIndexedStore;
import com.zendeno.api.agent.probe.InterceptionMethod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class InterceptionCallee {

    private static boolean interceptionRecording = false;

    /**
     * Replaced as a whole object by registerInterceptions; the __ejt_i_ callbacks and
     * isInterceptedClass look ids up here.
     */
    private static IndexedStore<InterceptionMethodBuilder> idToInterceptionDefinition = new DefaultIndexedStore<InterceptionMethodBuilder>();

    /**
     * Starts at 1 and only increases; a definition equal to one already registered reuses that
     * one's id instead of drawing a new one.
     */
    private static int nextInterceptorId = 1;

    /**
     * The Field and Method handles let native code read definition data and call back into this
     * class; see registerInterceptions(InterceptionMethodBuilder[], boolean) for what is passed.
     */
    private static native void registerInterceptions0(
        boolean checkAssignable,
        InterceptionMethodBuilder[] definitions,
        Field definedClazzField,
        Field definedMethodField,
        Field definedSignatureField,
        Field clazzField,
        Field loaderField,
        Field methodField,
        Field signatureField,
        Field superClazzField,
        Field flagsField,
        Field interceptorIdField,
        Class<InterceptionCallee> callerClass,
        Method methodGetter,
        Method noProbeHandler
    );

    private static native void addSubclassNames0(
            Method addMethod,
            SubclassNameCollector<Set<String>> collector,
            ByteBuffer directByteBuffer,
            int bufferSize,
            Method method
    );

    public native static void setCustomProbeLoader(ClassLoader classLoader);

    /**
     * Native code writes subclass names into the map via the collector, using a direct buffer
     * sized by collector.getBufferSize().
     */
    public static void getSubclassNames(Map<String, Set<String>> subclassMap) {
        try {
            SubclassNameCollector collector = new SubclassNameCollector(subclassMap);
            ByteBuffer directByteBuffer = ByteBuffer.allocateDirect(collector.getBufferSize());
            // Set.add(Object) is handed over so native code can invoke it on the collector's sets;
            // the buffer capacity is passed as bufferSize alongside the buffer.
            addSubclassNames0(Set.class.getMethod("add", Object.class), collector, directByteBuffer, directByteBuffer.capacity(), SubclassNameCollector.getCallbackMethod());
        } catch (NoSuchMethodException e) {
            // Only reached if a reflective method lookup fails; the stack trace is printed and the
            // native call is skipped.
            e.printStackTrace();
        }
    }

    public static void setInterceptionRecording(boolean interceptionRecording) {
        InterceptionCallee.interceptionRecording = interceptionRecording;
    }

    public static void __ejt_i_enter(
            int interceptorId,
            final Class definedClass,
            final String definedMethodName,
            final String definedSignature,
            final String definedDeclaredSignature,
            final Object thiz,
            final Object[] parameterValues
    ) {

        // Returns without effect when recording is off, the id has no definition, or the
        // definition has no probe.
        if (interceptionRecording) {
            InterceptionMethodBuilder definition = idToInterceptionDefinition.get(interceptorId);
            if (definition != null) {
                InterceptionProbe probe = definition.getProbe();
                if (probe != null) {
                    try {
                        probe.enter(
                            thiz,
                            definedClass,
                            definedMethodName,
                            definedSignature,
                            definedDeclaredSignature,
                            parameterValues
                        );
                    } catch (Throwable e) {
                        // Catching Throwable keeps probe errors, including Errors, out of the
                        // intercepted method; ProbeHandler decides what to do with them.
                        ProbeHandler.handleThrowable(e);
                    }
                }
            }
        }
    }

    /**
     * Same lookup and guards as __ejt_i_enter; the return value is handed to the probe last and no
     * receiver is passed.
     */
    public static void __ejt_i_exit(
            Object returnValue,
            int interceptorId,
            final Class definedClass,
            final String definedMethodName,
            final String definedMethodSignature,
            final String definedDeclaredSignature
    ) {

        if (interceptionRecording) {
            InterceptionMethodBuilder definition = idToInterceptionDefinition.get(interceptorId);
            if (definition != null) {
                InterceptionProbe probe = definition.getProbe();
                if (probe != null) {
                    try {
                        probe.exit(
                            definedClass,
                            definedMethodName,
                            definedMethodSignature,
                            definedDeclaredSignature,
                            returnValue
                        );
                    } catch (Throwable e) {
                        ProbeHandler.handleThrowable(e);
                    }
                }
            }
        }
    }

    /**
     * Same lookup and guards as __ejt_i_enter; the thrown exception goes to exitWithException.
     */
    public static void __ejt_i_exception(
            Throwable throwable,
            int interceptorId,
            final Class definedClass,
            final String definedMethodName,
            final String definedMethodSignature,
            final String definedDeclaredSignature
    ) {

        if (interceptionRecording) {
            InterceptionMethodBuilder definition = idToInterceptionDefinition.get(interceptorId);
            if (definition != null) {
                InterceptionProbe probe = definition.getProbe();
                if (probe != null) {
                    try {
                        probe.exitWithException(
                            definedClass,
                            definedMethodName,
                            definedMethodSignature,
                            definedDeclaredSignature,
                            throwable
                        );
                    } catch (Throwable e) {
                        ProbeHandler.handleThrowable(e);
                    }
                }
            }
        }
    }


    /**
     * Returns every definition in the current store, including earlier ones kept by the last
     * registration.
     */
    public static Collection<InterceptionMethodBuilder> getNoProbeMethods() {
        return idToInterceptionDefinition.values();
    }

    /**
     * Maps each registered definition to itself so that a new, equal builder (by equals/hashCode)
     * can find the registered instance and take over its id.
     */
    private static Map<InterceptionMethodBuilder, InterceptionMethodBuilder> getInterceptionMethodMap() {
        Map<InterceptionMethodBuilder, InterceptionMethodBuilder> currentlyRegistered = new HashMap<InterceptionMethodBuilder, InterceptionMethodBuilder>();
        for (InterceptionMethodBuilder registeredMethod : idToInterceptionDefinition.values()) {
            currentlyRegistered.put(registeredMethod, registeredMethod);
        }
        return currentlyRegistered;
    }

    /**
     * Example: the store holds A at id 1 and B at id 2, nextInterceptorId is 3, and the new set is
     * {B2, C} with B2 equal to B. B2 takes id 2 and C takes id 3. Only B2 and C go to native code,
     * while A stays in the store under id 1 so callbacks carrying id 1 still resolve.
     */
    public static void registerInterceptions(Set<InterceptionMethodBuilder> interceptionMethods) {

        DefaultIndexedStore<InterceptionMethodBuilder> newStore = new DefaultIndexedStore<InterceptionMethodBuilder>();

        Map<InterceptionMethodBuilder, InterceptionMethodBuilder> currentlyRegistered = getInterceptionMethodMap();

        for (InterceptionMethodBuilder methodToRegister : interceptionMethods) {
            InterceptionMethodBuilder registeredInterceptor = currentlyRegistered.get(methodToRegister);
            if (registeredInterceptor == null) {
                // A new definition draws a fresh id.
                methodToRegister.setInterceptorId(nextInterceptorId++);
            } else {
                // An equal, already registered definition keeps its id, so code instrumented with
                // that id keeps dispatching to the new builder.
                methodToRegister.setInterceptorId(registeredInterceptor.getInterceptorId());
            }
            newStore.put(methodToRegister.getInterceptorId(), methodToRegister);
        }

        // Taken before the retained definitions are added, so only the requested set is passed to
        // native code.
        InterceptionMethodBuilder[] registeredArray = convertToArray(newStore);

        // keep previously registered definitions that are not part of the new set
        for (InterceptionMethodBuilder definition : currentlyRegistered.keySet()) {
            if (!interceptionMethods.contains(definition)) {
                newStore.put(definition.getInterceptorId(), definition);
            }
        }

        // Published before the native call, so callbacks made during registration already see the
        // new ids.
        idToInterceptionDefinition = newStore;

        // checkAssignable is false on this path.
        registerInterceptions(registeredArray, false);

        // Defined-method sets are cleared only after native registration, which receives
        // getDefinedMethods as a callback.
        for (InterceptionMethodBuilder newDefinition : idToInterceptionDefinition.values()) {
            newDefinition.setDefinedMethods(null);
        }
    }

    /**
     * Returns false for an unknown id or a definition without a probe; otherwise the probe decides
     * from the class name.
     */
    public static boolean isInterceptedClass(int interceptorId, String className) {
        InterceptionMethodBuilder interceptionDefinition = idToInterceptionDefinition.get(interceptorId);
        if (interceptionDefinition != null && interceptionDefinition.getProbe() != null) {
            return interceptionDefinition.getProbe().interceptsClass(className);
        }
        return false;
    }

    public static InterceptionMethod[] getDefinedMethods(InterceptionMethodBuilder interceptionMethodBuilder) {
        Set<InterceptionMethod> definedMethods = interceptionMethodBuilder.getDefinedMethods();
        if (definedMethods != null) {
            InterceptionMethod[] oldTypes = definedMethods.toArray(new InterceptionMethod[definedMethods.size()]);
        }
        return null;
    }

    /**
     * All reflective lookups are evaluated before the native call. If any field or method cannot
     * be found, the stack trace is printed and nothing is registered by this call.
     */
    public static void registerInterceptions(InterceptionMethodBuilder[] registeredMethods, boolean checkAssignable) {
        try {
            registerInterceptions0(
                checkAssignable,
                registeredMethods,
                InterceptionMethod.class.getDeclaredField("className"),
                InterceptionMethod.class.getDeclaredField("methodName"),
                InterceptionMethod.class.getDeclaredField("methodSignature"),
                InterceptionMethodBuilder.class.getDeclaredField("u"),
                InterceptionMethodBuilder.class.getDeclaredField("v"),
                InterceptionMethodBuilder.class.getDeclaredField("C"),
                InterceptionMethodBuilder.class.getDeclaredField("A"),
                InterceptionMethodBuilder.class.getDeclaredField("z"),
                InterceptionMethodBuilder.class.getDeclaredField("t"),
                InterceptionMethodBuilder.class.getDeclaredField("w"),
                InterceptionCallee.class,
                InterceptionCallee.class.getMethod("getDefinedMethods", InterceptionMethodBuilder.class),
                InterceptionCallee.class.getMethod("isInterceptedClass", int.class, String.class)
            );
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * The array is sized from size() and filled from values(), so both must report the same number
     * of entries.
     */
    private static InterceptionMethodBuilder[] convertToArray(DefaultIndexedStore<InterceptionMethodBuilder> changedInterceptorIdToDefinitions) {
        InterceptionMethodBuilder[] definitionArray = new InterceptionMethodBuilder[changedInterceptorIdToDefinitions.size()];
        int i = 0;
        for (InterceptionMethodBuilder definition : changedInterceptorIdToDefinitions.values()) {
            definitionArray[i++] = definition;
        }
        return definitionArray;
    }
}
