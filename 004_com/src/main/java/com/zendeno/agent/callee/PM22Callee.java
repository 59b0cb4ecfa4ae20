/*
 * Static hook entry points, one per instrumented call site, each of which reads the shared static
 * probe field and passes its arguments to one probe method. While that field is null, each hook
 * does nothing, or hands back its input unchanged. The hooks share no state beyond that field, so
 * each call stands alone and no call order is required. Hooks with the same suffix come in enter,
 * exit and exception forms: exit hooks take (Object, Class) and exception hooks take (Throwable,
 * Class). Any Throwable raised inside a probe call is caught and given to the probe's
 * handleThrowable instead of being thrown straight out of the hook.
 */
package com.zendeno.agent.callee;

public final class PM22Callee {
    /**
     * Shared by every hook in this class. It starts null, and while it stays null every hook
     * returns at once without looking at its arguments.
     */
    public static com.zendeno.agent.probe.a.a.a probe = null;

    public static void __ejt_i_patch_asyncMinimalStart(Class cls, Object obj, Object obj2) throws Throwable {
        // Copying the field into a local lets the null check and the probe call use one and the
        // same reference, even if the field is reassigned between them.
        com.zendeno.agent.probe.a.a.a probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.f(cls, obj, obj2);
        } catch (Throwable th) {
            PM22Callee.probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_asyncPrepareRequest(Class cls, Object obj, Object obj2, Object obj3) throws Throwable {
        com.zendeno.agent.probe.a.a.a probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.d(cls, obj, obj2, obj3);
        } catch (Throwable th) {
            PM22Callee.probe.handleThrowable(th);
        }
    }

    /**
     * The static type of the first argument picks the overload. Here obj is declared Object, so
     * this binds to a(Object, Class), while the exception hook below binds to a(Throwable, Class).
     * Changing either parameter type would quietly route the call to the other method.
     */
    public static void __ejt_i_exit_apacheExecute(Object obj, Class cls) throws Throwable {
        com.zendeno.agent.probe.a.a.a probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.a(obj, cls);
        } catch (Throwable th) {
            PM22Callee.probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exception_apacheExecute(Throwable th, Class cls) throws Throwable {
        com.zendeno.agent.probe.a.a.a probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.a(th, cls);
        } catch (Throwable th2) {
            PM22Callee.probe.handleThrowable(th2);
        }
    }

    /**
     * Unlike the void hooks, this one's return value is used at the call site. The probe's result
     * is handed back; when there is no probe, or the probe call throws, obj2 itself is returned so
     * the caller keeps its own value.
     */
    public static Object __ejt_i_enter_asyncExecute(Class cls, Object obj, Object obj2, Class cls2) throws Throwable {
        com.zendeno.agent.probe.a.a.a probe = PM22Callee.probe;
        if (probe == null) {
            return obj2;
        }
        try {
            // The last parameter here is a Class, which selects a four-argument overload that
            // returns a value. The apacheExecuteMinimal hook uses an Object last argument and gets
            // a different one.
            return probe.a(cls, obj, obj2, cls2);
        } catch (Throwable th) {
            PM22Callee.probe.handleThrowable(th);
            // This runs only after handleThrowable returns normally. The caller then gets back the
            // same obj2 reference it passed in.
            return obj2;
        }
    }

    public static void __ejt_i_enter_asyncReceived(Class cls, Object obj, Object obj2) throws Throwable {
        com.zendeno.agent.probe.a.a.a probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.h(cls, obj, obj2);
        } catch (Throwable th) {
            PM22Callee.probe.handleThrowable(th);
        }
    }

    /**
     * The same fallback rule applies as for asyncExecute. With a null probe or a failing probe
     * call, the caller receives the very Runnable it passed, so its task still runs as given.
     */
    public static Runnable __ejt_i_patch_fluent(Class cls, Runnable runnable) throws Throwable {
        com.zendeno.agent.probe.a.a.a probe = PM22Callee.probe;
        if (probe == null) {
            return runnable;
        }
        try {
            return probe.a(cls, runnable);
        } catch (Throwable th) {
            PM22Callee.probe.handleThrowable(th);
            return runnable;
        }
    }

    public static void __ejt_i_enter_asyncClosed(Class cls, Object obj) throws Throwable {
        com.zendeno.agent.probe.a.a.a probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.a(cls, obj);
        } catch (Throwable th) {
            PM22Callee.probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_async40SetCurrent(Class cls, Object obj, Object obj2) throws Throwable {
        com.zendeno.agent.probe.a.a.a probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.g(cls, obj, obj2);
        } catch (Throwable th) {
            PM22Callee.probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_apacheExecuteMinimal(Class cls, Object obj, Object obj2, Object obj3) throws Throwable {
        com.zendeno.agent.probe.a.a.a probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            // Same name and arity as the call in asyncExecute, but obj3 is declared Object rather
            // than Class, so a different overload is chosen and its result, if any, is ignored.
            probe.a(cls, obj, obj2, obj3);
        } catch (Throwable th) {
            PM22Callee.probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exit_apacheExecuteMinimal(Object obj, Class cls) throws Throwable {
        com.zendeno.agent.probe.a.a.a probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.b(obj, cls);
        } catch (Throwable th) {
            PM22Callee.probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exception_apacheExecuteMinimal(Throwable th, Class cls) throws Throwable {
        com.zendeno.agent.probe.a.a.a probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.b(th, cls);
        } catch (Throwable th2) {
            PM22Callee.probe.handleThrowable(th2);
        }
    }

    public static void __ejt_i_enter_apacheExecuteDefault(Class cls, Object obj, Object obj2, Object obj3) throws Throwable {
        com.zendeno.agent.probe.a.a.a probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.b(cls, obj, obj2, obj3);
        } catch (Throwable th) {
            PM22Callee.probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exit_apacheExecuteDefault(Object obj, Class cls) throws Throwable {
        com.zendeno.agent.probe.a.a.a probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.c(obj, cls);
        } catch (Throwable th) {
            PM22Callee.probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exception_apacheExecuteDefault(Throwable th, Class cls) throws Throwable {
        com.zendeno.agent.probe.a.a.a probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.c(th, cls);
        } catch (Throwable th2) {
            PM22Callee.probe.handleThrowable(th2);
        }
    }

    public static void __ejt_i_enter_apacheRelease(Class cls, Object obj, Object obj2) throws Throwable {
        com.zendeno.agent.probe.a.a.a probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.e(cls, obj, obj2);
        } catch (Throwable th) {
            PM22Callee.probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_patch_apacheExecuteInternal43(Class cls, Object obj, Object obj2) throws Throwable {
        com.zendeno.agent.probe.a.a.a probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            // The plain Object third argument binds to a(Class, Object, Object). The
            // connection-failed hook casts to Exception and so reaches a separate three-argument
            // a.
            probe.a(cls, obj, obj2);
        } catch (Throwable th) {
            PM22Callee.probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_apacheExecute40(Class cls, Object obj, Object obj2, Object obj3) throws Throwable {
        com.zendeno.agent.probe.a.a.a probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            // Four-argument c, which is distinct from the three-argument c called by the
            // apacheWrapDefault hook at the end of this class.
            probe.c(cls, obj, obj2, obj3);
        } catch (Throwable th) {
            PM22Callee.probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exit_apacheExecute40(Object obj, Class cls) throws Throwable {
        com.zendeno.agent.probe.a.a.a probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.d(obj, cls);
        } catch (Throwable th) {
            PM22Callee.probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exception_apacheExecute40(Throwable th, Class cls) throws Throwable {
        com.zendeno.agent.probe.a.a.a probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.d(th, cls);
        } catch (Throwable th2) {
            PM22Callee.probe.handleThrowable(th2);
        }
    }

    public static void __ejt_i_patch_apacheExecuteInternalWrap(Class cls, Object obj, Object obj2) throws Throwable {
        com.zendeno.agent.probe.a.a.a probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.b(cls, obj, obj2);
        } catch (Throwable th) {
            PM22Callee.probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_exit_apacheWrap(Object obj, Class cls) throws Throwable {
        com.zendeno.agent.probe.a.a.a probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.e(obj, cls);
        } catch (Throwable th) {
            PM22Callee.probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_apacheRelease40(Class cls, Object obj, Object obj2) throws Throwable {
        com.zendeno.agent.probe.a.a.a probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.d(cls, obj, obj2);
        } catch (Throwable th) {
            PM22Callee.probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_asyncFailed(Class cls, Object obj, Object obj2) throws Throwable {
        com.zendeno.agent.probe.a.a.a probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            // The cast sits inside the try. If obj2 is not an Exception (an Error, say), the
            // ClassCastException is caught and reported, and b is never called. The cast also
            // selects b(Class, Object, Exception) rather than the b(Class, Object, Object) used by
            // the internal-wrap hook.
            probe.b(cls, obj, (Exception) obj2);
        } catch (Throwable th) {
            PM22Callee.probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_async40ConnectionFailed(Class cls, Object obj, Object obj2) throws Throwable {
        com.zendeno.agent.probe.a.a.a probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            // Same cast-inside-try rule as asyncFailed. A non-Exception obj2 ends in
            // handleThrowable instead of reaching the probe.
            probe.a(cls, obj, (Exception) obj2);
        } catch (Throwable th) {
            PM22Callee.probe.handleThrowable(th);
        }
    }

    public static void __ejt_i_enter_apacheWrapDefault(Class cls, Object obj, Object obj2) throws Throwable {
        com.zendeno.agent.probe.a.a.a probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            // Three Object arguments bind to c(Class, Object, Object), not the four-argument c
            // used by the apacheExecute40 enter hook.
            probe.c(cls, obj, obj2);
        } catch (Throwable th) {
            PM22Callee.probe.handleThrowable(th);
        }
    }
}
