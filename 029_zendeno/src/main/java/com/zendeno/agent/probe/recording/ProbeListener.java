/*
 * Callback contract for instrumented methods. onInvoke receives the target and arguments, onReturn
 * receives the return value and onThrow receives the exception, while the two queries report
 * whether probes are enabled overall or by name.
 */
package com.zendeno.agent.probe.recording;

/**
 * A listener interface for probes.
 */
public interface ProbeListener {

  void onInvoke(Object obj, Class type, String className, String methodName, String methodDesc, Object[] args) throws Throwable;

  void onReturn(Class type, String className, String methodName, String methodDesc, Object returnValue) throws Throwable;

  void onThrow(Class type, String className, String methodName, String methodDesc, Throwable exception) throws Throwable;

  boolean isEnabledFor(String probeName);

  public boolean isEnabled();
}
