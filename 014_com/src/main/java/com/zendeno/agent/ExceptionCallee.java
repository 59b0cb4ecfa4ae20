/*
 * Forwards thrown exceptions from advice code to the exception probe currently set, if there is
 * one. The native methods switch recording on and off and pass configuration to the native side.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.jdbc.ExceptionProbe;

/**
 * Used by exception advice.
 *
 */
public class ExceptionCallee {
  public static native void setRecording(boolean state);

  public static native void updateConfig(boolean recordStackTraces);

  @SuppressWarnings("WeakerAccess")
  public static ExceptionProbe probe;

  @SuppressWarnings("unused")
  static void __ejt_recordException(Throwable thrown) {
    try {
      // Reading the field once means the null check and the call use the same probe even if
      // another thread replaces it.
      ExceptionProbe p = probe;
      if (p != null) {
        p.recordException(thrown);
      }
    } catch (Throwable error) {
      error.printStackTrace();
    }
  }
}
