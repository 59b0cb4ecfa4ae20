/*
 * Static hooks bound to a probe of type h, following the same null-check, forward and
 * catch-to-handleThrowable pattern as the other callee classes. Several hooks narrow an Object
 * argument with a cast before the call. A cast that fails throws ClassCastException inside the
 * try, so the error is reported and the probe method is skipped. Two enter/exit pairs pass a fixed
 * string label to shared overloads of a. The probe field is the only shared state, and no hook
 * depends on another having run first.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.a.c.h;

import java.lang.reflect.Method;
import java.util.Map;

public final class PM33Callee {
    public static h probe = null;

    public static void __ejt_i_exit_createDispatch(Object obj, Class cls, Object obj2) throws Throwable {
        h probe = PM33Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            // The exit hook passes obj first, then the class, then obj2. This three-argument a is
            // separate from the (Class, Object, Object) overload used by the handle enter hook.
            probe.a(obj, cls, obj2);
        } catch (Throwable th) {
            PM33Callee.probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_cxfInitAsync(Class cls, Object obj, Object obj2) throws Throwable {
        h probe = PM33Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.c(cls, obj, obj2);
        } catch (Throwable th) {
            PM33Callee.probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_invokeAsync(Class cls, Object obj) throws Throwable {
        h probe = PM33Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.a(cls, obj);
        } catch (Throwable th) {
            PM33Callee.probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exit_invokeAsync(Class cls) throws Throwable {
        h probe = PM33Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.c(cls);
        } catch (Throwable th) {
            PM33Callee.probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_executeHttp(Class cls, Object obj, Object obj2) throws Throwable {
        h probe = PM33Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.b(cls, obj, obj2);
        } catch (Throwable th) {
            PM33Callee.probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_initClientTransport(Class cls, Object obj, Object obj2) throws Throwable {
        h probe = PM33Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            // The Map cast picks a(Class, Object, Map). A non-Map obj2 fails the cast inside the
            // try and is reported, not forwarded.
            probe.a(cls, obj, (Map) obj2);
        } catch (Throwable th) {
            PM33Callee.probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_invocationHandler(Class cls, Object obj, Object obj2, Object obj3) throws Throwable {
        h probe = PM33Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            // obj3 must be a java.lang.reflect.Method. Otherwise the ClassCastException goes to
            // handleThrowable and the probe is not called.
            probe.a(cls, obj, obj2, (Method) obj3);
        } catch (Throwable th) {
            PM33Callee.probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exit_invocationHandler(Class cls) throws Throwable {
        h probe = PM33Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.b(cls);
        } catch (Throwable th) {
            PM33Callee.probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exit_handle(Class cls) throws Throwable {
        h probe = PM33Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.a(cls);
        } catch (Throwable th) {
            PM33Callee.probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_handle(Class cls, Object obj, Object obj2) throws Throwable {
        h probe = PM33Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.a(cls, obj, obj2);
        } catch (Throwable th) {
            PM33Callee.probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_axisExecute(Class cls, Object obj, boolean z) throws Throwable {
        h probe = PM33Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            // The primitive boolean selects a(Class, Object, boolean), distinct from a(Class,
            // Object, Object) in the handle hook. No boxing occurs on this path.
            probe.a(cls, obj, z);
        } catch (Throwable th) {
            PM33Callee.probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exit_axisExecute(Class cls) throws Throwable {
        h probe = PM33Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.e(cls);
        } catch (Throwable th) {
            PM33Callee.probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_axisNonBlocking(Class cls, Object obj) throws Throwable {
        h probe = PM33Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.b(cls, obj);
        } catch (Throwable th) {
            PM33Callee.probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exit_axisNonBlocking(Class cls) throws Throwable {
        h probe = PM33Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.d(cls);
        } catch (Throwable th) {
            PM33Callee.probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_invoke_invokeOneWay(Class cls, Object obj) throws Throwable {
        h probe = PM33Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            // The invokeOneWay and invoke hook pairs call the same a(String, Class, Object) and
            // a(String, Class) overloads. They differ only by this literal, so a misspelt label
            // would reach the probe under a different name.
            probe.a("invokeOneWay", cls, obj);
        } catch (Throwable th) {
            PM33Callee.probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exit_invoke_invokeOneWay(Class cls) throws Throwable {
        h probe = PM33Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.a("invokeOneWay", cls);
        } catch (Throwable th) {
            PM33Callee.probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_javaProcessAsync(Class cls, Object obj, Object obj2) throws Throwable {
        h probe = PM33Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.d(cls, obj, obj2);
        } catch (Throwable th) {
            PM33Callee.probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exit_getPort(Object obj, Class cls, Object obj2, Object obj3) throws Throwable {
        h probe = PM33Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            // obj3 is cast to Class to reach a(Object, Class, Object, Class). Any other type is
            // caught and reported, and the probe call is skipped.
            probe.a(obj, cls, obj2, (Class) obj3);
        } catch (Throwable th) {
            PM33Callee.probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_invoke_invoke(Class cls, Object obj) throws Throwable {
        h probe = PM33Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.a("invoke", cls, obj);
        } catch (Throwable th) {
            PM33Callee.probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exit_invoke_invoke(Class cls) throws Throwable {
        h probe = PM33Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.a("invoke", cls);
        } catch (Throwable th) {
            PM33Callee.probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_javaFiberRun(Class cls, Object obj) throws Throwable {
        h probe = PM33Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            // Two-argument c, separate from the three-argument c used by the cxfInitAsync hook.
            probe.c(cls, obj);
        } catch (Throwable th) {
            PM33Callee.probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exit_javaFiberRun(Class cls) throws Throwable {
        h probe = PM33Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            // Single-class f closes this pair. Like the other exit hooks in this class, it passes
            // only the class.
            probe.f(cls);
        } catch (Throwable th) {
            PM33Callee.probe.handleThrowable(th);
        }
    }
}
