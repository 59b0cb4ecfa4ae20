/*
 * Static hooks that instrumented code calls on method entry, exit, exception handling, network
 * I/O, line changes and sleep. Most of them forward a packed method position and the current
 * thread id to native methods. Most hooks do nothing unless callTreeRecording is set, but the
 * network I/O and sleep hooks always run. setAllocRecording keeps a reflectively found boolean
 * field in step with AllocationCallee.allocRecording. It caches that field, and it stops trying
 * after the first failure.
 */
package com.zendeno.agent;

import com.zendeno.agent.util.SerialVersionComputer;

import java.lang.reflect.Field;
import java.security.AccessController;

/**
 * Entry points for instrumented code that forward method events to the native agent.
 *
 */
public
final class InstrumentationCallee {

  /**
   * Read by most hooks before they call native code; setCallTreeRecording changes it.
   */
  private static boolean callTreeRecording = false;

  /**
   * Cached after the first successful lookup and written with the static form of setBoolean.
   */
  static Field zendenoCallAgentField;
  /**
   * Set after any failure so the lookup is not tried again.
   */
  private static boolean callAgentFieldNotFound = false;

  private final static String ZENDENO_CALL_AGENT_FIELD_NAME = "zendenoCallAgent";

  static native long enterMethod(int jmethodID, short methodIndex, boolean isConstructor, long threadId, boolean timeAvailable);

  static native long exitMethod(int jmethodID, long threadId);

  static native void enterFilteredMethod(int methodIndex, short executableMethodIndex, long threadId);

  static native void exitFilteredMethod(int executableMethodIndex, long threadId);

  static native void exceptionHandlerMethod(int jmethodId, long threadId);

  static native void netIOMethod(int jmethodId, long threadId);

  static native void lineNumberHint(short lineNumber, long threadId);

  private InstrumentationCallee() {
  }

  @SuppressWarnings("unused")
  public static boolean isCallTreeRecording() {
    return callTreeRecording;
  }

  @SuppressWarnings("unused")
  public static boolean setCallTreeRecording(boolean callTreeRecording) {
    // Returns the previous value so the caller can restore it.
    boolean oldValue = InstrumentationCallee.callTreeRecording;
    InstrumentationCallee.callTreeRecording = callTreeRecording;
    return oldValue;
  }

  static void setAllocRecording(boolean allocationRecording) {
    if (!callAgentFieldNotFound) {
      try {
        if (zendenoCallAgentField == null) {
          // If the action leaves the field null, setBoolean throws NullPointerException. That is
          // caught below and sets the failure flag.
          AccessController.doPrivileged(new ZendenoFieldAction());
        }
        zendenoCallAgentField.setBoolean(null, allocationRecording);
      } catch (Exception e) {
        callAgentFieldNotFound = true;
      }
    }
    // Updated whether or not the reflective write succeeded.
    AllocationCallee.allocRecording = allocationRecording;
  }

  static boolean isAllocRecording() {
    return AllocationCallee.allocRecording;
  }

  @SuppressWarnings("unused")
  public static void __ejt_linenumber_hint(short lineNumber) {
    if (callTreeRecording) {
      lineNumberHint(lineNumber, getThreadId());
    }
  }

  @SuppressWarnings("unused")
  public static void __ejt_enterConstructor(short posLo, short posHi, short formalCounts) {
    if (callTreeRecording) {
      // Packs two 16-bit halves into one int; the mask stops a negative posLo from sign-extending
      // over the high bits. With posHi 1 and posLo -1, the result is 0x0001FFFF, or 131071.
      enterMethod((posHi << 16) | (posLo & 0xFFFF), formalCounts, true, getThreadId(), true);
    }
  }

  @SuppressWarnings("unused")
  public static void __ejt_filter_enterMethod(short posLo, short posHi, short formalCounts) {
    if (callTreeRecording) {
      // formalCounts is passed as the second argument of enterFilteredMethod.
      enterFilteredMethod((posHi << 16) | (posLo & 0xFFFF), formalCounts, getThreadId());
    }
  }

  @SuppressWarnings("unused")
  public static void __ejt_filter_exitMethod(short posLo, short posHi) {
    if (callTreeRecording) {
      exitFilteredMethod((posHi << 16) | (posLo & 0xFFFF), getThreadId());
    }
  }

  @SuppressWarnings("unused")
  public static void __ejt_enterMethod(short posLo, short posHi, short formalCounts) {
    if (callTreeRecording) {
      enterMethod((posHi << 16) | (posLo & 0xFFFF), formalCounts, false, getThreadId(), true);
    }
  }

  @SuppressWarnings("unused")
  public static void __ejt_exitMethod(short posLo, short posHi) {
    if (callTreeRecording) {
      exitMethod((posHi << 16) | (posLo & 0xFFFF), getThreadId());
    }
  }

  @SuppressWarnings("unused")
  public static void __ejt_exceptionHandlerMethod(short posLo, short posHi) {
    if (callTreeRecording) {
      exceptionHandlerMethod((posHi << 16) | (posLo & 0xFFFF), getThreadId());
    }
  }

  @SuppressWarnings("unused")
  public static void __ejt_netIOMethod(short posLo, short posHi) {
    // Not gated by callTreeRecording, so it reaches native code whenever it is called.
    netIOMethod((posHi << 16) | (posLo & 0xFFFF), getThreadId());
  }

  @SuppressWarnings("unused")
  public static void __ejt_enterSleep() {
    // Sleep hooks hand the current thread to LockManager, with true on entry and false on exit.
    LockManager.handleSleep(Thread.currentThread(), true);
  }

  @SuppressWarnings("unused")
  public static void __ejt_exitSleep() {
    LockManager.handleSleep(Thread.currentThread(), false);
  }

  @SuppressWarnings("unused")
  public static long __ejt_computeDefaultSUID(Class c) {
    return SerialVersionComputer.computeDefaultSUID(c);
  }

  private static long getThreadId() {
    // Each call asks ZendeNoThreadManager again and reads its threadId field.
    return ZendeNoThreadManager.getZendeNoThreadManager().threadId;
  }

  /**
   * Takes an id that is already packed and skips the callTreeRecording check.
   */
  public static void netIOMethod(int jmethodId) {
    netIOMethod(jmethodId, getThreadId());
  }

}
