/*
 * Routes callbacks from intercepted methods to listeners, using integer interceptor ids handed out
 * here. registerInterceptions(Set) gives each definition an id, reusing the stored id of an equal
 * definition, and swaps in a new id-to-definition map. It then hands the requested definitions to
 * native code, which reads their fields through reflection handles and calls back into
 * getDefinedMethods and isInterceptedClass. After that, instrumented code calls the __ejt_i_ hooks
 * with an id. The hooks look up that id's listener and forward the call only while recording is
 * on. getSubclassNames separately lets native code fill a map of subclass names through a direct
 * buffer.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.recording.ProbeListener;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.SubclassNameCollector;
import com.zendeno.agent.util.collections.primitive.IntHashMap;
import com.zendeno.agent.util.collections.primitive.IntMap;
import com.zendeno.agent.probe.structures.InterceptionMethod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class InterceptionCallee
{
    /**
     * Gate read by all three hooks; while it is false, which is the start state, they return
     * before any lookup.
     */
    private static boolean interceptionRecording = false;
    /**
     * Maps interceptor ids to definitions; registerInterceptions replaces the whole map in one
     * assignment instead of editing it in place.
     */
    private static IntMap idToInterceptionDefinition = new IntHashMap();
    /**
     * Next fresh id; since it starts at 1, registerInterceptions never hands out id 0.
     */
    private static int nextInterceptorId = 1;

    public static void setInterceptionRecording(boolean recording) {
        interceptionRecording = recording;
    }

    /**
     * Called on entry to an intercepted method: the id selects the definition, and its listener
     * gets the target and arguments. An unknown id or a definition without a listener is ignored,
     * and any Throwable from the listener goes to ProbeHandler.handleThrowable instead of reaching
     * the intercepted method.
     */
    public static void __ejt_i_enter(int interceptorId, Class clazz, String className, String methodName, String signature, Object target, Object[] args) {
        if(interceptionRecording) {
            InterceptionDefinition definition = (InterceptionDefinition)idToInterceptionDefinition.get(interceptorId);
            if(definition != null) {
                ProbeListener handler = definition.getInstrumentationTarget();
                if(handler != null) {
                    try {
                        handler.onInvoke(target, clazz, className, methodName, signature, args);
                    }
                    catch(Throwable throwable) {
                        ProbeHandler.handleThrowable(throwable);
                    }
                }
            }
        }
    }

    /**
     * Exit counterpart of __ejt_i_enter with the same lookup and guards; the target is accepted
     * but onReturn receives only the method identity and the return value.
     */
    public static void __ejt_i_exit(Object returnValue, int interceptorId, Class clazz, String className, String methodName, String signature, Object target) {
        if(interceptionRecording) {
            InterceptionDefinition definition = (InterceptionDefinition)idToInterceptionDefinition.get(interceptorId);
            if(definition != null) {
                ProbeListener handler = definition.getInstrumentationTarget();
                if(handler != null) {
                    try {
                        handler.onReturn(clazz, className, methodName, signature, returnValue);
                    }
                    catch(Throwable throwable) {
                        ProbeHandler.handleThrowable(throwable);
                    }
                }
            }
        }
    }

    /**
     * Same guards as __ejt_i_exit, but forwards the exception the intercepted method threw.
     */
    public static void __ejt_i_exception(Throwable exception, int interceptorId, Class clazz, String className, String methodName, String signature, Object target) {
        if(interceptionRecording) {
            InterceptionDefinition definition = (InterceptionDefinition)idToInterceptionDefinition.get(interceptorId);
            if(definition != null) {
                ProbeListener handler = definition.getInstrumentationTarget();
                if(handler != null) {
                    try {
                        handler.onThrow(clazz, className, methodName, signature, exception);
                    }
                    catch(Throwable throwable) {
                        ProbeHandler.handleThrowable(throwable);
                    }
                }
            }
        }
    }

    /**
     * Includes definitions kept only by id after they stopped being requested, not just the ones
     * last passed to native code.
     */
    public static Collection getNoProbeMethods() {
        return idToInterceptionDefinition.values();
    }

    /**
     * Maps each stored definition to itself, so that an equal, newly built definition can be used
     * as a key to find the stored instance and its id.
     */
    private static Map getInterceptionMethodMap() {
        Map definitions = new HashMap();

        InterceptionDefinition definition;
        for(Iterator iterator = idToInterceptionDefinition.values().iterator(); iterator.hasNext(); definitions.put(definition, definition)) {
            definition = (InterceptionDefinition)iterator.next();
        }

        return definitions;
    }

    /**
     * Example: a stored definition holds id 3 and nextInterceptorId is 5. An equal definition in
     * the set keeps id 3, an unequal one gets 5, and the counter moves to 6. The id is set in the
     * loop body before the loop update puts the definition into newDefinitions under that id.
     */
    public static void registerInterceptions(Set definitions) {
        IntHashMap newDefinitions = new IntHashMap();
        Map existingDefinitions = getInterceptionMethodMap();

        Iterator iterator;
        InterceptionDefinition definition;
        for(iterator = definitions.iterator(); iterator.hasNext(); newDefinitions.put(definition.getInterceptorId(), definition)) {
            definition = (InterceptionDefinition)iterator.next();
            InterceptionDefinition existing = (InterceptionDefinition)existingDefinitions.get(definition);
            if(existing == null) {
                definition.setInterceptorId(nextInterceptorId++);
            } else {
                definition.setInterceptorId(existing.getInterceptorId());
            }
        }

        // Taken before old definitions are added back, so only the requested set reaches native
        // code.
        InterceptionDefinition[] registered = convertToArray(newDefinitions);

        // definitions that are no longer requested stay known by id but are not registered again
        for(iterator = existingDefinitions.keySet().iterator(); iterator.hasNext();) {
            definition = (InterceptionDefinition)iterator.next();
            if(!definitions.contains(definition)) {
                newDefinitions.put(definition.getInterceptorId(), definition);
            }
        }

        idToInterceptionDefinition = newDefinitions;
        registerInterceptions(registered, false);

        // Runs only after the native call has returned. It clears the dependent targets that
        // getDefinedMethods reads, on every definition in the map, old ones included.
        for(iterator = idToInterceptionDefinition.values().iterator(); iterator.hasNext(); definition.setDependentTargets(null)) {
            definition = (InterceptionDefinition)iterator.next();
        }

    }

    /**
     * Callback for native code: false when the id is unknown or the definition has no listener,
     * otherwise the listener decides for the class name.
     */
    public static boolean isInterceptedClass(int interceptorId, String className) {
        InterceptionDefinition definition = (InterceptionDefinition)idToInterceptionDefinition.get(interceptorId);
        return definition != null && definition.getInstrumentationTarget() != null?definition.getInstrumentationTarget().isEnabledFor(className):false;
    }

    /**
     * Callback for native code: copies the definition's dependent targets into an array sized to
     * the set, or returns null when there are none.
     */
    public static InterceptionMethod[] getDefinedMethods(InterceptionDefinition definition) {
        Set methods = definition.getDependentTargets();
        if(methods != null) {
            InterceptionMethod[] result = new InterceptionMethod[methods.size()];
            return (InterceptionMethod[])methods.toArray(result);
        }

        return null;
    }

    private static native void registerInterceptions0(boolean update, InterceptionDefinition[] definitions, Field classNameField, Field methodNameField, Field methodSignatureField, Field definitionFieldO, Field definitionFieldP, Field definitionFieldU, Field definitionFieldT, Field definitionFieldN, Field definitionFieldQ, Class calleeClass, Method definedMethodsGetter, Method interceptedClassCheck);

    /**
     * Passes the reflection handles below along with the definitions; if any field or method
     * lookup fails, the stack trace is printed and nothing is registered.
     */
    public static void registerInterceptions(InterceptionDefinition[] definitions, boolean update) {
        try {
            // the native side accesses these fields and callbacks reflectively
            registerInterceptions0(update, definitions,
                    InterceptionMethod.class.getDeclaredField("className"),
                    InterceptionMethod.class.getDeclaredField("methodName"),
                    InterceptionMethod.class.getDeclaredField("methodSignature"),
                    InterceptionDefinition.class.getDeclaredField("o"),
                    InterceptionDefinition.class.getDeclaredField("p"),
                    InterceptionDefinition.class.getDeclaredField("u"),
                    InterceptionDefinition.class.getDeclaredField("t"),
                    InterceptionDefinition.class.getDeclaredField("n"),
                    InterceptionDefinition.class.getDeclaredField("q"),
                    InterceptionCallee.class,
                    InterceptionCallee.class.getMethod("getDefinedMethods", new Class[]{InterceptionDefinition.class}),
                    InterceptionCallee.class.getMethod("isInterceptedClass", new Class[]{Integer.TYPE, String.class}));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

    }

    private static native void addSubclassNames0(Method addMethod, SubclassNameCollector collector, ByteBuffer buffer, int capacity, Method collectorMethod);

    /**
     * Native code adds subclass names into the given map through the collector. The direct buffer
     * is sized by the collector and its capacity is passed explicitly. Set.add and the collector's
     * method are passed as handles for native code to invoke.
     */
    public static void getSubclassNames(Map subclassNames) {
        try {
            SubclassNameCollector collector = new SubclassNameCollector(subclassNames);
            ByteBuffer buffer = ByteBuffer.allocateDirect(collector.getRequiredSize());
            addSubclassNames0(Set.class.getMethod("add", new Class[]{Object.class}), collector, buffer, buffer.capacity(), SubclassNameCollector.getCollectorMethod());
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

    }

    /**
     * Array order follows the map's value iteration, not id order.
     */
    private static InterceptionDefinition[] convertToArray(IntHashMap definitions) {
        InterceptionDefinition[] result = new InterceptionDefinition[definitions.size()];
        int index = 0;

        InterceptionDefinition definition;
        for(Iterator iterator = definitions.values().iterator(); iterator.hasNext(); result[index++] = definition) {
            definition = (InterceptionDefinition)iterator.next();
        }

        return result;
    }

}
