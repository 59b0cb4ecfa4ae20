/*
 * Entry points for instrumented code that forward method entries and exits to the complexity
 * recorder. Each enter overload passes the method id, class, receiver and up to five arguments,
 * filling unused slots with null. Calls with more arguments use an array. Every throwable is
 * handed to ProbeHandler so it never reaches the instrumented method.
 */
package com.zendeno.agent;

import com.zendeno.agent.complexity.ComplexityRecorder;
import com.zendeno.agent.probe.ProbeHandler;

/**
 * Used by complexity recording.
 *
 */
public class ComplexityCallee {
  public static void __ejt_i_enter(int methodId, Class clazz, Object receiver) {
    try {
      // With no arguments, all five argument slots are null, so the recorder sees the same call
      // shape as the overloads that take arguments.
      ComplexityRecorder.enter(methodId, clazz, receiver, null, null, null, null, null);
    } catch (Throwable t) {
      ProbeHandler.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter(int methodId, Class clazz, Object receiver, Object arg0) {
    try {
      ComplexityRecorder.enter(methodId, clazz, receiver, arg0, null, null, null, null);
    } catch (Throwable t) {
      ProbeHandler.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter(int methodId, Class clazz, Object receiver, Object arg0, Object arg1) {
    try {
      ComplexityRecorder.enter(methodId, clazz, receiver, arg0, arg1, null, null, null);
    } catch (Throwable t) {
      ProbeHandler.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter(int methodId, Class clazz, Object receiver, Object arg0, Object arg1, Object arg2) {
    try {
      ComplexityRecorder.enter(methodId, clazz, receiver, arg0, arg1, arg2, null, null);
    } catch (Throwable t) {
      ProbeHandler.handleThrowable(t);
      t.printStackTrace();
    }
  }

  public static void __ejt_i_enter(int methodId, Class clazz, Object receiver, Object arg0, Object arg1, Object arg2, Object arg3) {
    try {
      ComplexityRecorder.enter(methodId, clazz, receiver, arg0, arg1, arg2, arg3, null);
    } catch (Throwable t) {
      ProbeHandler.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter(int methodId, Class clazz, Object receiver, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4) {
    try {
      ComplexityRecorder.enter(methodId, clazz, receiver, arg0, arg1, arg2, arg3, arg4);
    } catch (Throwable t) {
      ProbeHandler.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter(int methodId, Class clazz, Object receiver, Object[] args) {
    try {
      // Used when a method has more arguments than the fixed overloads take. The recorder receives
      // them as one array, not as separate slots.
      ComplexityRecorder.enter(methodId, clazz, receiver, args);
    } catch (Throwable t) {
      ProbeHandler.handleThrowable(t);
    }
  }

  public static void __ejt_i_exit() {
    try {
      // pop takes no method id, so it is matched to the preceding enter only by the order of the
      // calls.
      ComplexityRecorder.pop();
    } catch (Throwable t) {
      ProbeHandler.handleThrowable(t);
      t.printStackTrace();
    }
  }
}
