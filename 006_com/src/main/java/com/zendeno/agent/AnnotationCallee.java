/*
 * Keeps a static table that maps integer ids to interception contexts and routes enter, exit and
 * throw callbacks from instrumented methods to each context's interceptor.
 * registerAnnotatedClasses passes three name sets to native code, sharing one direct buffer.
 * registerInterceptions then assigns ids, publishes a new table and hands the contexts to native
 * code along with reflective handles. Native code can call back into isInterceptedClass with an
 * id. The dispatch methods look up that same table. They run only while enabled is true, and they
 * pass any Throwable to ProbeHandler instead of letting it escape into the instrumented method.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.util.StringPairLookup;
import com.zendeno.agent.util.SubclassNameCollector;
import com.zendeno.agent.util.collection.intmap.InterceptionDefinitionHashMap;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Dispatches method enter, exit and throw events of intercepted classes to their interceptors.
 *
 */
public
class AnnotationCallee {

  /**
   * If set to false, all enter/exit/throw calls are discarded.
   */
  private static boolean enabled = true;

  /**
   * Replaced as a whole by registerInterceptions rather than changed in place, so a dispatch call
   * reads either the old table or the new one.
   */
  private static InterceptionDefinitionHashMap interceptions = new InterceptionDefinitionHashMap();

  /**
   * Starts at 1 and only grows, so an id handed out by this class is never 0 and is never given to
   * a second context.
   */
  private static int nextId = 1;

  private static native void registerInterceptionAnnotations0(InvocationContext[] invocationContexts,
                                                              Field classFilterField, Field arrayDimFilterField,
                                                              Field instanceofFilterField, Field methodFilterField,
                                                              Field exFilterField,
                                                              Class calleeClass,
                                                              Method isInterceptedMethod);

  private static native void addAnnotatedClassNames0(Method lookupMethod, SubclassNameCollector instrumentationNames, SubclassNameCollector allocationNames, SubclassNameCollector interceptionNames,  ByteBuffer buffer, int size, Method resolveMethod);

  @SuppressWarnings("unused")
  public static void setEnabled(boolean enabled) {
    AnnotationCallee.enabled = enabled;
  }

  public static
  void registerAnnotatedClasses(Map instrumentationSet, Map allocationSet, Map interceptionSet) {
    try {
       SubclassNameCollector instrumentationNames, allocationNames, interceptionNames;
       instrumentationNames = new SubclassNameCollector(instrumentationSet);
       allocationNames = new SubclassNameCollector(allocationSet);
       interceptionNames = new SubclassNameCollector(interceptionSet);

       // One buffer is sized to the largest of the three encodings so that it can hold any one of
       // them; for encoded lengths 40, 120 and 80 it gets capacity 120. It is allocated direct so
       // that native code can reach its memory.
       ByteBuffer buffer = ByteBuffer.allocateDirect(Math.max(Math.max(allocationNames.encodedLength(), interceptionNames.encodedLength()), instrumentationNames.encodedLength()));
       // A missing method throws NoSuchMethodException, which is only printed, and the native call
       // is then skipped.
       Method lookupMethod = StringPairLookup.class.getMethod("a", new Class[] {String.class, String.class});
       // An empty collector is passed as null rather than as an empty object.
       addAnnotatedClassNames0(lookupMethod, (instrumentationNames.size() > 0) ? instrumentationNames : null, (allocationNames.size() > 0) ? allocationNames : null, (interceptionNames.size() > 0) ? interceptionNames : null, buffer, buffer.capacity(), com.zendeno.agent.util.SubclassNameCollector.lookupMethod());
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    }
  }

  public static
  void registerInterceptions(Set interceptions) {
    try {

      // Builds a fresh table so the live one is never seen half-filled.
      InterceptionDefinitionHashMap newMap = new InterceptionDefinitionHashMap();
      // Maps each registered context to itself, so that an equal incoming context can find the
      // stored instance and reuse its id.
      Map currentInterceptions = indexById();

      for (Iterator iter = interceptions.iterator(); iter.hasNext();) {
        InvocationContext context = (InvocationContext) iter.next();
        InvocationContext current = (InvocationContext) currentInterceptions.get(context);
        // A context equal to one already registered keeps that id; for example, if an equal
        // context holds id 3, the incoming one also gets 3. A new context takes nextId, so with
        // nextId at 7 it gets 7 and the counter moves to 8.
        if (current == null) {
          context.e = nextId++;
        } else {
          context.e = current.e;
        }
        newMap.put(context.e, context);
      }

      // Taken before older contexts are added back, so the native call receives only the contexts
      // in the passed set.
      InvocationContext[] contexts = toArray(newMap);

      // keep previously registered interceptions reachable by their ids
      for (Iterator iter = currentInterceptions.keySet().iterator(); iter.hasNext();) {
        InvocationContext context = (InvocationContext) iter.next();
        if (!interceptions.contains(context)) {
          newMap.put(context.e, context);
        }
      }

      // Published before the native call, so an isInterceptedClass callback made during
      // registration already sees the new ids. If a reflective lookup below then fails, the table
      // stays swapped but native code is not called.
      AnnotationCallee.interceptions = newMap;
      registerInterceptionAnnotations0(contexts,
                                       ClassFilterFields.class.getDeclaredField("a"),
                                       ClassFilterFields.class.getDeclaredField("b"),
                                       ClassFilterFields.class.getDeclaredField("c"),
                                       ClassFilterFields.class.getDeclaredField("d"),
                                       InvocationContext.class.getDeclaredField("e"),
                                       AnnotationCallee.class,
                                       AnnotationCallee.class.getMethod("isInterceptedClass", new Class[] {Integer.TYPE, String.class, String.class})
      );

    } catch (NoSuchFieldException e) {
      e.printStackTrace();
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns false for an unknown id or a context without an interceptor; otherwise the interceptor
   * decides, given the registered class name and the runtime class and method.
   */
  public static boolean isInterceptedClass(int id, String dynamicClass, String dynamicMethod) {
    InvocationContext context = (InvocationContext) interceptions.get(id);
    if (context == null || context.getInterceptor() == null)
      return false;
    return context.getInterceptor().isInterceptable(context.getClassName(), dynamicClass, dynamicMethod);
  }

  /**
   * Despite the name, keys and values are the same context objects; ids play no part in the keys.
   */
  private static Map indexById() {
    Map result = new HashMap();
    for (Iterator iter = interceptions.values().iterator(); iter.hasNext();) {
      InvocationContext context = (InvocationContext) iter.next();
      result.put(context, context);
    }
    return result;
  }

  /**
   * Array order follows the iteration order of the table's values.
   */
  private static InvocationContext[] toArray(InterceptionDefinitionHashMap map) {
    int i = 0;
    InvocationContext currentValues[] = new InvocationContext[map.size()];
    for (Iterator iter = map.values().iterator(); iter.hasNext();) {
      currentValues[i++] = (InvocationContext) iter.next();
    }
    return currentValues;
  }

  public static void dispatchEnter(int interceptionId, Class declaringClass,
                                   String methodName, String methodSig,
                                   String declaredExceptions, Object thizz,
                                   Object[] args) {
    // When disabled, no lookup happens at all.
    if (enabled) {
      try {
        InvocationContext invocationContext = (InvocationContext) interceptions.get(interceptionId);
        if (invocationContext != null) {
          // An unknown id is ignored silently.
          invocationContext.interceptor.interceptionEnter(invocationContext, thizz, declaringClass, methodName, methodSig, declaredExceptions, args);
        }
      } catch (Throwable t) {
        // Keeps any failure in the interceptor from propagating into the instrumented method.
        ProbeHandler.handleThrowable(t);
      }
    }
  }

  public static void dispatchExit(Object result, int interceptionId, Class declaringClass,
                                  String methodName, String methodSig,
                                  String declaredExceptions, Object thizz) {
    if (enabled) {
      try {
        InvocationContext invocationContext = (InvocationContext) interceptions.get(interceptionId);
        if (invocationContext != null) {
          // Same lookup and error handling as dispatchEnter, with the method result passed on.
          invocationContext.interceptor.interceptionExit(invocationContext, thizz, declaringClass, methodName, methodSig, declaredExceptions, result);
        }
      } catch (Throwable t) {
        ProbeHandler.handleThrowable(t);
      }
    }
  }

  public static void dispatchThrow(Throwable exception, int interceptionId, Class declaringClass,
                                   String methodName, String methodSig,
                                   String declaredExceptions, Object thizz) {
    if (enabled) {
      try {
        InvocationContext invocationContext = (InvocationContext) interceptions.get(interceptionId);
        if (invocationContext != null) {
          // Same lookup and error handling as dispatchEnter, with the thrown exception passed on.
          invocationContext.interceptor.interceptionExceptionExit(invocationContext, thizz, declaringClass, methodName, methodSig, declaredExceptions, exception);
        }
      } catch (Throwable t) {
        ProbeHandler.handleThrowable(t);
      }
    }
  }

}
