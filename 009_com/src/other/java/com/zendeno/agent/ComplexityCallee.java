/*
 * Static entry points that pass method-entry data to ComplexityScriptContext.enter and signal exit
 * through ComplexityScriptContext.exit. The enter overloads differ only in how many leading Object
 * arguments they take, zero to five or one array. Slots that are not used are passed on as null,
 * and the array form goes to enterWithArray instead. Each call is wrapped in a catch of Throwable
 * that hands the error to ProbeHandler.handleThrowable, so nothing thrown reaches the caller.
 */
package com.zendeno.agent;

import com.zendeno.agent.complexity.ComplexityScriptContext;
import com.zendeno.agent.probe.ProbeHandler;

public class ComplexityCallee {

    /**
     * With no leading arguments, all five extra slots after p1 are null.
     */
    public static void __ejt_i_enter(int id, Class clazz, Object p0, Object p1) {
        try {
            ComplexityScriptContext.enter(id, clazz, p0, p1, null, null, null, null, null);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
    }

    /**
     * The leading arguments fill the extra slots in order, starting right after p1, and the rest
     * stay null.
     */
    public static void __ejt_i_enter(Object a, int id, Class clazz, Object p0, Object p1) {
        try {
            ComplexityScriptContext.enter(id, clazz, p0, p1, a, null, null, null, null);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter(Object a, Object b, int id, Class clazz, Object p0, Object p1) {
        try {
            ComplexityScriptContext.enter(id, clazz, p0, p1, a, b, null, null, null);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter(Object a, Object b, Object c, int id, Class clazz, Object p0, Object p1) {
        try {
            ComplexityScriptContext.enter(id, clazz, p0, p1, a, b, c, null, null);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
            // This overload and __ejt_i_exit also print the stack trace after handing the
            // throwable to ProbeHandler.
            t.printStackTrace();
        }
    }

    public static void __ejt_i_enter(Object a, Object b, Object c, Object d, int id, Class clazz, Object p0, Object p1) {
        try {
            ComplexityScriptContext.enter(id, clazz, p0, p1, a, b, c, d, null);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter(Object a, Object b, Object c, Object d, Object e, int id, Class clazz, Object p0, Object p1) {
        try {
            ComplexityScriptContext.enter(id, clazz, p0, p1, a, b, c, d, e);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter(Object[] args, int id, Class clazz, Object p0, Object p1) {
        try {
            // The array is passed whole to enterWithArray instead of being spread over the five
            // fixed slots.
            ComplexityScriptContext.enterWithArray(id, clazz, p0, p1, args);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit() {
        try {
            // Takes no arguments, so it passes no identifying data to ComplexityScriptContext.
            ComplexityScriptContext.exit();
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
            t.printStackTrace();
        }
    }

}
