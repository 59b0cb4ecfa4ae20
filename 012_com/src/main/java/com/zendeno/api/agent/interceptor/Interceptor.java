package com.zendeno.api.agent.interceptor;

import com.zendeno.agent.Agent;
import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.PayloadImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * This class allows to define interceptors for the ZendeNo agent.
 *
 */
public abstract class Interceptor {


  /**
   * Should return an array of all methods to be intercepted.
   *
   * @return an array of InterceptionMethod objects
   */
  public abstract InterceptionMethod[] getInterceptionMethods();

  /**
   * Should return an explanation on what happens during interception.
   *
   * @return a documentation string
   */
  public abstract String getInterceptionDescription();

  /**
   * Is called whenever an intercepted method is entered.
   *
   * @param thiz         the instance on which the method is invoked or <code>null</code>
   *                     if it is a static method
   * @param className    the internal name for the class on which the method is invoked
   * @param name         the name of the method being invoked
   * @param descriptor   the descriptor of the method being invoked
   * @param args         an array containing method arguments, boxed in case of primitive values
   */
  public abstract void interceptionEnter(Object thiz, String className, String name, String descriptor, Object[] args);

  /**
   * Is called whenever an intercepted method is left normally
   * (i.e. without exception).
   *
   * @param thiz         the instance on which the method is invoked or <code>null</code>
   *                     if it is a static method
   * @param className    the internal name for the class on which the method is invoked
   * @param name         the name of the method being invoked
   * @param descriptor   the descriptor of the method being invoked
   * @param retVal       the return value as object
   */
  public abstract void interceptionExit(Object thiz, String className, String name, String descriptor, Object retVal);

  /**
   * Is called whenever an intercepted method is left with an exception.
   *
   * @param thiz         the instance on which the method is invoked or <code>null</code>
   *                     if it is a static method
   * @param className    the internal name for the class on which the method is invoked
   * @param name         the name of the method being invoked
   * @param descriptor   the descriptor of the method being invoked
   * @param exception    the exception that was thrown
   */
  public abstract void interceptionExceptionExit(Object thiz, String className, String name, String descriptor, Throwable exception);

  /**
   * This method creates an instance of the <code>PayloadInfo</code> interface
   * which describes the current interception. The interceptor ID is taken as a tag.
   *
   * @param description a static description for the currently executed interception
   * @return an instance of the <code>PayloadInfo</code> interface
   */
  protected PayloadInfo createPayloadInfo(String description) {
    return createPayloadInfo(description, null);
  }


  /**
   * This method works like <code>createPayloadInfo(String)</code>, but additionally
   * takes a memento.
   *
   * @param description a static description for the currently executed interception
   * @param memento a memento that allows backtracking of the information captured
   *                by this call
   * @return an instance of the <code>PayloadInfo</code> interface
   * @throws IllegalStateException if this interceptor has not been registered
   */
  protected PayloadInfo createPayloadInfo(String description, Object memento) {
    // Integer.MAX_VALUE marks that the interceptor id has not been looked up yet; it is fetched
    // once and then reused as the payload tag.
    if (type == Integer.MAX_VALUE) {
      // A null id means the agent does not know this instance, so no payload can be tagged.
      Integer id = Agent.getInterceptorId(this);
      if (id == null) {
        throw new IllegalStateException("Interceptor " + getClass() + " has not been registered");
      } else {
        // Cached without synchronization; concurrent first calls may both look up the id, which
        // yields the same value.
        type = id;
      }
    }
    PayloadImpl payloadInfo = new PayloadImpl(description, memento, type);
    // The payload is filled with annotation information before being returned to the caller.
    AnnotationHandler.fillAnnotationInfo(payloadInfo, true);
    return payloadInfo;
  }


  /**
   * Checks whether an object implements a certain interface given by its
   * class name. Results are cached per thread and class.
   *
   * @param o          the instance to be checked.
   * @param interfaceClassName the name of the interface
   * @return <code>true</code> if the interface is implemented, <code>false</code>
   *         if it is not implemented (or if <code>o</code> is <code>null</code>)
   */
  protected final boolean implementsInterface(Object o, String interfaceClassName) {
    // Null is answered directly and never enters the cache.
    if (o == null) {
      return false;
    }
    Class clazz = o.getClass();
    // Each thread has its own map from class to per-interface results, so lookups need no locking.
    Map classToProperties = (Map) classToPropertiesTL.get();
    Map properties = (Map) classToProperties.get(clazz);
    if (properties == null) {
      // First sighting of this class on this thread gets an empty result map.
      properties = new HashMap();
      classToProperties.put(clazz, properties);
    }
    Boolean hasInterface = (Boolean)properties.get(interfaceClassName);
    if (hasInterface == null) {
      // The result for a class and interface name, true or false, is stored so the reflection walk
      // runs once per thread.
      hasInterface = checkImplementsInterface(clazz, interfaceClassName);
      properties.put(interfaceClassName, hasInterface);
    }
    return hasInterface.booleanValue();
  }

  protected static boolean isTargetMethod(String name, String descriptor,
                                        String targetName, String targetDescriptor) {
    // Both name and descriptor must match, so overloads with the same name are told apart.
    return name.equals(targetName) && descriptor.equals(targetDescriptor);
  }

  protected static boolean isCpuRecording() {
    return Agent.isCpuRecording();
  }

  // Only directly declared interfaces are compared, walking up the superclass chain
  private static Boolean checkImplementsInterface(Class clazz, String interfaceClassName) {
    // Interfaces are compared by fully qualified name, so the interface class itself need not be
    // loadable here.
    Class[] interfaces = clazz.getInterfaces();
    for (int i = 0; i < interfaces.length; i++) {
      if (interfaces[i].getName().equals(interfaceClassName)) {
        return Boolean.TRUE;
      }
    }
    Class superclass = clazz.getSuperclass();
    // Reaching Object's missing superclass ends the walk with false; interfaces inherited by other
    // interfaces are not followed.
    if (superclass == null) {
      return Boolean.FALSE;
    } else {
      return checkImplementsInterface(superclass, interfaceClassName);
    }
  }


  /**
   * The thread-local is created per interceptor instance, so caches of different interceptors stay
   * separate.
   */
  private ThreadLocal classToPropertiesTL = new InterceptorClosure(this);
  private int type = Integer.MAX_VALUE;

}
