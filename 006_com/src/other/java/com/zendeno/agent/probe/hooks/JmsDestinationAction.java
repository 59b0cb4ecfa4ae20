/*
 * Reads a JMS message's destination by reflection. getMethod finds the public no-argument
 * getJMSDestination on the message's runtime class, and setAccessible lets that method be invoked
 * even when the class itself is not public; JmsProbe runs this action under doPrivileged.
 */
package com.zendeno.agent.probe.hooks;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.PrivilegedExceptionAction;

 class JmsDestinationAction implements PrivilegedExceptionAction {
  final Object message;
  final JmsProbe probe;

  JmsDestinationAction(JmsProbe probe, Object message) {
    this.probe = probe;
    this.message = message;
  }

  public Object run()
      throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
    Method getJMSDestinationMethod =
        message
            .getClass()
            .getMethod("getJMSDestination", JmsProbe.CLASSES_NO_PARAMETERS);
    getJMSDestinationMethod.setAccessible(true);
    return getJMSDestinationMethod.invoke(message, JmsProbe.OBJECTS_NO_PARAMETERS);
  }
}
