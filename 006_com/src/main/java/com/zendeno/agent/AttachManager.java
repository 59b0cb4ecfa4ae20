/*
 * Switches the agent into attach mode, optionally loads the native library from a path, and hands
 * the release of suspended threads to a listener.
 */
package com.zendeno.agent;

/**
 * Handles agent initialization when attaching to a running JVM.
 *
 */
@SuppressWarnings("unused")
public
class AttachManager {

  public static boolean attachMode = false;

  private static volatile Releasable suspendedListener;

  @SuppressWarnings("unused")
  static void init(String libPath) {
    attachMode = true;
    if (libPath != null) {
      try {
        // A load failure is only printed; Agent.initAttach still runs.
        System.load(libPath);
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
    Agent.initAttach();
  }

  public static
  void setSuspendedListener(Releasable suspendedListener) {
    AttachManager.suspendedListener = suspendedListener;
    attachMode = true;
  }

  static
  void threadsSuspended() {
    // Copies the volatile field once, so the null check and the call use the same reference.
    Releasable suspendedListener = AttachManager.suspendedListener;
    if (suspendedListener != null) {
      suspendedListener.release();
    }
  }
}
