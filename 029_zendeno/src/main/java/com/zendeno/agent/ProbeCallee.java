/*
 * Static entry points that instrumented code calls on method entry, exit and exception. Each one
 * checks a global recording flag, looks up a listener by its registry number and forwards the
 * event to it. Any Throwable from a listener goes to ProbeHandler instead of propagating, so a
 * failing listener does not change the instrumented method's own control flow.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeListenerRegistry;
import com.zendeno.agent.probe.recording.ProbeListener;

public class ProbeCallee {

  /**
   * While this is false, all three dispatch methods return before any registry lookup, so clearing
   * it stops every listener call at once.
   */
  private static boolean probeRecording = false;

  public static void setProbeRecording(boolean probeRecording) {
    ProbeCallee.probeRecording = probeRecording;
  }

  /**
   * Dispatch a method entry event.
   */
  public static void __ejt_i_enter(Object[] paramArray, int numberInRegistry,
                                   Class callerClass, String calledMethodName, String calledMethodSignature,
                                   String calleeClassFile, Object calledObject) {
    if (!probeRecording) {
      return;
    }
    // A null result from the registry drops the event without any further work.
    ProbeListener listener = ProbeListenerRegistry.getProbe(numberInRegistry);
    if (null != listener) {
      try {
        listener.onInvoke(calledObject, callerClass, calledMethodName, calledMethodSignature, calleeClassFile, paramArray);
      }
      catch (Throwable e) {
        ProbeHandler.handleThrowable(e);
      }
    }
  }


  /**
   * Dispatch a method exit event.
   */
  public static void __ejt_i_exit(Object returnObject, int numberInRegistry,
                                  Class callerClass, String calledMethodName, String calledMethodSignature,
                                  String calledClassFile) {
    if (!probeRecording) {
      return;
    }
    ProbeListener listener = ProbeListenerRegistry.getProbe(numberInRegistry);
    if (null != listener) {
      try {
        listener.onReturn(callerClass, calledMethodName, calledMethodSignature, calledClassFile, returnObject);
      }
      catch (Throwable e) {
        ProbeHandler.handleThrowable(e);
      }
    }
  }


  /**
   * Follows the same pattern as entry and exit. The thrown Throwable is passed to the listener as
   * data; the catch below covers only failures raised by the listener itself.
   */
  public static void __ejt_i_exception(Throwable throwable, int numberInRegistry,
                                       Class callerClass, String calledMethodName, String calledMethodSignature,
                                       String calledClassFile) {
    if (!probeRecording) {
      return;
    }
    ProbeListener listener = ProbeListenerRegistry.getProbe(numberInRegistry);
    if (null != listener) {
      try {
        // If the listener fails here, ProbeHandler receives the listener's error, not the original
        // throwable being reported.
        listener.onThrow(callerClass, calledMethodName, calledMethodSignature, calledClassFile, throwable);
      }
      catch (Throwable e) {
        ProbeHandler.handleThrowable(e);
      }
    }
  }
}
