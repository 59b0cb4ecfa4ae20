/*
 * Static entry points that instrumented code calls at split sites. The overloads for zero to five
 * arguments forward those arguments to SplitDispatcher.enterSplit and fill the unused slots with
 * null; an array overload passes the arguments packed together to enterSplitWithArray. Every
 * overload catches any Throwable and passes it to ProbeHandler, so a dispatch failure never
 * reaches the instrumented method. Each enter is paired with __ejt_i_exit, which pops the
 * per-thread entry that the enter pushed.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeHandler;

public class SplitCallee {

    /**
     * The no-argument form passes null in all five parameter slots, so a script cannot tell from
     * the slot alone whether an argument was missing or was a real null.
     */
    public static void __ejt_i_enter(
        int siteId,
        Class callerClass,
        Object callerObject,
        Object callerMethodId) {

        try {
            // Once the thread state is obtained, enterSplit pushes an entry in its finally block
            // even if the script or the lookup fails, which keeps the later exit balanced.
            SplitDispatcher.enterSplit(siteId, callerClass, callerObject, callerMethodId,  null, null, null, null, null);
        }
        catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
        }
    }

    public static void __ejt_i_enter(
        Object parameter0,
        int siteId,
        Class callerClass,
        Object callerObject,
        Object callerMethodId) {

        try {
            SplitDispatcher.enterSplit(siteId, callerClass, callerObject, callerMethodId, parameter0, null, null, null, null);
        }
        catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
        }
    }

    public static void __ejt_i_enter(
        Object parameter0,
        Object parameter1,
        int siteId,
        Class callerClass,
        Object callerObject,
        Object callerMethodId) {

        try {
            SplitDispatcher.enterSplit(siteId, callerClass, callerObject, callerMethodId, parameter0, parameter1, null, null, null);
        }
        catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
        }
    }

    public static void __ejt_i_enter(
        Object parameter0,
        Object parameter1,
        Object parameter2,
        int siteId,
        Class callerClass,
        Object callerObject,
        Object callerMethodId) {

        try {
            SplitDispatcher.enterSplit(siteId, callerClass, callerObject, callerMethodId, parameter0, parameter1, parameter2, null, null);
        }
        catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
            // This overload and the exit also print the stack trace after handing the Throwable to
            // ProbeHandler.
            e.printStackTrace();
        }
    }

    public static void __ejt_i_enter(
        Object parameter0,
        Object parameter1,
        Object parameter2,
        Object parameter3,
        int siteId,
        Class callerClass,
        Object callerObject,
        Object callerMethodId) {

        try {
            SplitDispatcher.enterSplit(siteId, callerClass, callerObject, callerMethodId, parameter0, parameter1, parameter2, parameter3, null);
        }
        catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
        }
    }

    public static void __ejt_i_enter(
        Object parameter0,
        Object parameter1,
        Object parameter2,
        Object parameter3,
        Object parameter4,
        int siteId,
        Class callerClass,
        Object callerObject,
        Object callerMethodId) {

        try {
            SplitDispatcher.enterSplit(siteId, callerClass, callerObject, callerMethodId, parameter0, parameter1, parameter2, parameter3, parameter4);
        }
        catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
        }
    }

    public static void __ejt_i_enter(
        Object[] parameterArray,
        int siteId,
        Class callerClass,
        Object callerObject,
        Object callerMethodId) {

        try {
            // The array form ends with the same per-thread push as the fixed-arity forms.
            SplitDispatcher.enterSplitWithArray(siteId, callerClass, callerObject, callerMethodId, parameterArray);
        }
        catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
        }
    }

    /**
     * Pops the entry pushed by this thread's most recent enter; when the stack is empty, the pop
     * is skipped and nothing is exited.
     */
    public static void __ejt_i_exit() {
        try {
            SplitDispatcher.exitSplit();
        }
        catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
            e.printStackTrace();
        }
    }
}
