/*
 * Six static hooks bound to a probe of type ab, following the same pattern as the other callee
 * classes. Each is a no-op while probe is null, and otherwise forwards to one probe method, with
 * any Throwable routed to handleThrowable.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.a.ab;

public final class PM2Callee {
    public static ab probe = null;

    public static void __ejt_i_enter_receive(Class cls, Object obj) throws Throwable {
        // The local copy keeps the null check and the call on one reference, even if the field
        // changes concurrently.
        ab probe = PM2Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.a(cls, obj);
        } catch (Throwable th) {
            PM2Callee.probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exit_receive(Object obj, Class cls) throws Throwable {
        ab probe = PM2Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.a(obj, cls);
        } catch (Throwable th) {
            PM2Callee.probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exception_receive(Throwable th, Class cls) throws Throwable {
        ab probe = PM2Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            // Same argument shape as the onMessage exception hook, but this one goes to b, so the
            // two failure paths reach separate probe methods.
            probe.b(th, cls);
        } catch (Throwable th2) {
            PM2Callee.probe.handleThrowable(th2);
        }
    }

    public static void __ejt_i_exit_onMessage(Class cls) throws Throwable {
        ab probe = PM2Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            // Only the class is passed; this exit hook forwards no return value or arguments.
            probe.a(cls);
        } catch (Throwable th) {
            PM2Callee.probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exception_onMessage(Throwable th, Class cls) throws Throwable {
        ab probe = PM2Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            // Because th is declared Throwable, this resolves to a(Throwable, Class), not to the
            // a(Object, Class) used by the receive exit hook.
            probe.a(th, cls);
        } catch (Throwable th2) {
            PM2Callee.probe.handleThrowable(th2);
        }
    }

    public static void __ejt_i_enter_onMessage(Class cls, Object obj, Object obj2) throws Throwable {
        ab probe = PM2Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.a(cls, obj, obj2);
        } catch (Throwable th) {
            PM2Callee.probe.handleThrowable(th);
        }
    }
}
