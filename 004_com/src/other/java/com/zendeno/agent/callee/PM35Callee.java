/*
 * Forwards instrumentation hooks to one shared probe held in a public static field. Each static
 * hook copies that field into a local, does nothing when it is null, and otherwise passes its
 * arguments to one method of the probe. Most operations have an enter hook and an exit hook; a few
 * have only an enter hook, and exit hooks pass nothing but the Class argument. Enter hooks that
 * return Object hand back whatever the probe returns, and fall back to one of their own arguments
 * when the probe is absent or fails. Any Throwable raised in the try block goes to handleThrowable
 * and the hook then returns normally, so the instrumented call goes on.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.a.af;
import com.zendeno.agent.probe.a.v;

import java.util.List;

/**
 * Every member is static, so hooks are reached by class name and the only state they share is the
 * probe field.
 */
public final class PM35Callee {
    /**
     * Written from outside this class; while it is null every hook is a pass-through. Each hook
     * reads it once into a local so the null check and the forwarded call use the same reference,
     * even if the field is reassigned between them.
     */
    public static v probe;

    /**
     * The probe's result replaces obj as the value the caller continues with, so the probe can
     * swap it. When the probe is null, obj comes back unchanged.
     */
    public static Object __ejt_i_enter_runCommandAsync(Class c, Object o, Object o1, Object obj, Class returnType) throws Throwable {
        v probe = PM35Callee.probe;
        try {
            if (probe == null) {
                return obj;
            }
            return probe.a(c, o, o1, obj, returnType);
        } catch (Throwable thr) {
            // A failure inside the probe ends here: it is reported and obj is returned as if no
            // probe were installed, so a broken probe never changes the result.
            PM35Callee.probe.handleThrowable(thr);
            return obj;
        }

    }

    /**
     * Closes the runCommandAsync pair. Only the Class reaches the probe, so nothing about the
     * call's arguments or result is passed at exit.
     */
    public static void __ejt_i_exit_runCommandAsync(Class arg) throws Throwable {
        v probe = PM35Callee.probe;
        try {

            if (probe == null) {
                return;
            }
            probe.d(arg);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * The fallback here is obj3, the third parameter, not the last one. The four-argument d on v
     * is one of several d overloads in this class, told apart only by their parameter lists:
     * d(Class) serves the runCommandAsync exit and a five-argument d serves findOneAndDeleteAsync.
     */
    public static Object __ejt_i_enter_aggregateToCollection(Class arg, Object obj2, Object obj3, Class returnType) throws Throwable {
        v probe = PM35Callee.probe;
        try {
            if (probe == null) {
                return obj3;
            }
            return probe.d(arg, obj2, obj3, returnType);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
            return obj3;
        }

    }

    /**
     * Uses b(Class) on v; the Class argument is all the probe gets to match this exit with its
     * enter.
     */
    public static void __ejt_i_exit_aggregateToCollection(Class arg) throws Throwable {
        v probe = PM35Callee.probe;
        try {

            if (probe == null) {
                return;
            }
            probe.b(arg);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * The field is read as af; this compiles because v is assignable to af, so af's three-argument
     * d is called. The hook returns void, so unlike the Object-returning hooks the probe cannot
     * replace any value.
     */
    public static void __ejt_i_enter_findOneAndReplace(Class arg, Object obj2, Object obj3) throws Throwable {
        af probe = PM35Callee.probe;
        try {
            if (probe == null) {
                return;
            }
            probe.d(arg, obj2, obj3);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * Ends the findOneAndReplace pair through o(Class); a probe exception is reported and
     * swallowed like on enter.
     */
    public static void __ejt_i_exit_findOneAndReplace(Class arg) throws Throwable {
        af probe = PM35Callee.probe;
        try {

            if (probe == null) {
                return;
            }
            probe.o(arg);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }


    }

    /**
     * Both data arguments go through unchanged to af's three-argument b; obj2 and obj3 may be
     * null, and this hook does not check them.
     */
    public static void __ejt_i_enter_insert(Class arg, Object obj2, Object obj3) throws Throwable {
        af probe = PM35Callee.probe;
        try {

            if (probe == null) {
                return;
            }
            probe.b(arg, obj2, obj3);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * Exit for insert; l(Class) is called only when a probe is installed.
     */
    public static void __ejt_i_exit_insert(Class arg) throws Throwable {
        af probe = PM35Callee.probe;
        try {

            if (probe == null) {
                return;
            }
            probe.l(arg);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * Enter hook with a single data argument, so af's two-argument b is called instead of the
     * three-argument b used by insert.
     */
    public static void __ejt_i_enter_mapReduceIterator(Class arg, Object obj2) throws Throwable {
        af probe = PM35Callee.probe;
        try {

            if (probe == null) {
                return;
            }
            probe.b(arg, obj2);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * Closes the mapReduceIterator pair through r(Class).
     */
    public static void __ejt_i_exit_mapReduceIterator(Class arg) throws Throwable {
        af probe = PM35Callee.probe;
        try {
            if (probe == null) {
                return;
            }
            probe.r(arg);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * Returns e's result; the pass-through value is obj2, the third parameter, because this hook
     * takes one data argument fewer than the five-argument async hooks.
     */
    public static Object __ejt_i_enter_batchCursor(Class c, Object o, Object obj2, Class returnType) throws Throwable {
        v probe = PM35Callee.probe;
        try {
            if (probe == null) {
                return obj2;
            }
            return probe.e(c, o, obj2, returnType);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
            return obj2;
        }

    }

    /**
     * Exit for batchCursor; c(Class) is called and nothing is returned.
     */
    public static void __ejt_i_exit_batchCursor(Class arg) throws Throwable {
        v probe = PM35Callee.probe;
        try {
            if (probe == null) {
                return;
            }
            probe.c(arg);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * The literal label is all that separates this hook from the other otherOpAsync hooks, which
     * call the same b(String, Class, Object, Object, Class). The exit hook passes the same label
     * to b(String, Class), so both sides must keep the same text; for example, changing
     * "createIndex" on one side only would leave enter and exit with different labels.
     */
    public static Object __ejt_i_enter_otherOpAsync_createIndex(Class arg, Object obj2, Object obj3, Class returnType) throws Throwable {
        v probe = PM35Callee.probe;
        try {
            if (probe == null) {
                return obj3;
            }
            return probe.b("createIndex", arg, obj2, obj3, returnType);
        } catch (Throwable thr) {
            // Falls back to obj3, the value the caller passed in, after reporting the failure.
            PM35Callee.probe.handleThrowable(thr);
            return obj3;
        }

    }

    /**
     * Uses the same "createIndex" label as its enter hook; two-argument b(String, Class) is the
     * exit form for the whole otherOpAsync group.
     */
    public static void __ejt_i_exit_otherOpAsync_createIndex(Class arg) throws Throwable {
        v probe = PM35Callee.probe;
        try {

            if (probe == null) {
                return;
            }
            probe.b("createIndex", arg);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * af's three-argument c is called; the same name with two arguments serves distinctIterator,
     * so the argument count picks the method.
     */
    public static void __ejt_i_enter_findOneAndUpdate(Class arg, Object obj2, Object obj3) throws Throwable {
        af probe = PM35Callee.probe;
        try {

            if (probe == null) {
                return;
            }
            probe.c(arg, obj2, obj3);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * Exit for findOneAndUpdate through n(Class).
     */
    public static void __ejt_i_exit_findOneAndUpdate(Class arg) throws Throwable {
        af probe = PM35Callee.probe;
        try {

            if (probe == null) {
                return;
            }
            probe.n(arg);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * Enter for aggregate; h takes the Class and both data arguments, and nothing is returned to
     * the caller.
     */
    public static void __ejt_i_enter_aggregate(Class arg, Object obj2, Object obj3) throws Throwable {
        af probe = PM35Callee.probe;
        try {

            if (probe == null) {
                return;
            }
            probe.h(arg, obj2, obj3);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * Closes the aggregate pair through v(Class) on af; the method happens to share its name with
     * the probe type.
     */
    public static void __ejt_i_exit_aggregate(Class arg) throws Throwable {
        af probe = PM35Callee.probe;
        try {

            if (probe == null) {
                return;
            }
            probe.v(arg);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * Five-argument c on v; the probe's return value replaces obj, which is also what comes back
     * when the probe is null or throws.
     */
    public static Object __ejt_i_enter_findOneAndReplaceAsync(Class c, Object o, Object o1, Object obj, Class returnType) throws Throwable {
        v probe = PM35Callee.probe;
        try {
            if (probe == null) {
                return obj;
            }
            return probe.c(c, o, o1, obj, returnType);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
            return obj;
        }

    }

    /**
     * Exit for findOneAndReplaceAsync through f(Class).
     */
    public static void __ejt_i_exit_findOneAndReplaceAsync(Class arg) throws Throwable {
        v probe = PM35Callee.probe;
        try {

            if (probe == null) {
                return;
            }
            probe.f(arg);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * Two-argument c on af, distinct from the three-argument c used for findOneAndUpdate.
     */
    public static void __ejt_i_enter_distinctIterator(Class arg, Object obj2) throws Throwable {
        af probe = PM35Callee.probe;
        try {

            if (probe == null) {
                return;
            }
            probe.c(arg, obj2);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * Closes the distinctIterator pair through s(Class).
     */
    public static void __ejt_i_exit_distinctIterator(Class arg) throws Throwable {
        af probe = PM35Callee.probe;
        try {

            if (probe == null) {
                return;
            }
            probe.s(arg);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * Calls af's two-argument d; the three-argument d handles findOneAndReplace.
     */
    public static void __ejt_i_enter_mongoIterableImpl(Class arg, Object obj2) throws Throwable {
        af probe = PM35Callee.probe;
        try {

            if (probe == null) {
                return;
            }
            probe.d(arg, obj2);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * Exit for mongoIterableImpl through t(Class).
     */
    public static void __ejt_i_exit_mongoIterableImpl(Class arg) throws Throwable {
        af probe = PM35Callee.probe;
        try {

            if (probe == null) {
                return;
            }
            probe.t(arg);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * Same shape as the other five-argument async hooks, with d selected; obj is the fallback in
     * both the null and the failure case.
     */
    public static Object __ejt_i_enter_findOneAndDeleteAsync(Class c, Object o, Object o1, Object obj, Class returnType) throws Throwable {
        v probe = PM35Callee.probe;
        try {
            if (probe == null) {
                return obj;
            }
            return probe.d(c, o, o1, obj, returnType);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
            return obj;
        }

    }

    /**
     * Exit for findOneAndDeleteAsync through g(Class).
     */
    public static void __ejt_i_exit_findOneAndDeleteAsync(Class arg) throws Throwable {
        v probe = PM35Callee.probe;
        try {

            if (probe == null) {
                return;
            }
            probe.g(arg);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * The dbOpAsync group calls a with a label, while the otherOpAsync group calls b; the label
     * "drop" appears in both groups, so only the choice of a or b keeps those two hooks apart.
     */
    public static Object __ejt_i_enter_dbOpAsync_createCollection(Class arg, Object obj2, Object obj3, Class returnType) throws Throwable {
        v probe = PM35Callee.probe;
        try {
            if (probe == null) {
                return obj3;
            }
            return probe.a("createCollection", arg, obj2, obj3, returnType);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
            return obj3;
        }

    }

    /**
     * Sends the same "createCollection" label as its enter hook to a(String, Class).
     */
    public static void __ejt_i_exit_dbOpAsync_createCollection(Class arg) throws Throwable {
        v probe = PM35Callee.probe;
        try {

            if (probe == null) {
                return;
            }
            probe.a("createCollection", arg);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * Shares b(String, ...) with the other otherOpAsync hooks; only the "createIndexes" label
     * differs from the createIndex hook.
     */
    public static Object __ejt_i_enter_otherOpAsync_createIndexes(Class arg, Object obj2, Object obj3, Class returnType) throws Throwable {
        v probe = PM35Callee.probe;
        try {
            if (probe == null) {
                return obj3;
            }
            return probe.b("createIndexes", arg, obj2, obj3, returnType);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
            return obj3;
        }

    }

    /**
     * Exit label must match the enter hook's "createIndexes" text.
     */
    public static void __ejt_i_exit_otherOpAsync_createIndexes(Class arg) throws Throwable {
        v probe = PM35Callee.probe;
        try {

            if (probe == null) {
                return;
            }
            probe.b("createIndexes", arg);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * o1 is cast to List before the probe is called. If o1 is not a List, the ClassCastException
     * is thrown inside the try, goes to handleThrowable, and obj is returned without the probe
     * seeing the call; a null o1 casts without error.
     */
    public static Object __ejt_i_enter_bulkAsync(Class c, Object o, Object o1, Object obj, Class returnType) throws Throwable {
        v probe = PM35Callee.probe;
        try {
            if (probe == null) {
                return obj;
            }
            return probe.a(c, o, (List) o1, obj, returnType);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
            return obj;
        }

    }

    /**
     * Exit for bulkAsync through h(Class).
     */
    public static void __ejt_i_exit_bulkAsync(Class arg) throws Throwable {
        v probe = PM35Callee.probe;
        try {

            if (probe == null) {
                return;
            }
            probe.h(arg);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * Enter-only hook: this class defines no exit hook for onResult. All three data arguments go
     * to the four-argument a on v, and nothing is returned.
     */
    public static void __ejt_i_enter_onResult(Class arg, Object obj2, Object obj3, Object obj4) throws Throwable {
        v probe = PM35Callee.probe;
        try {

            if (probe == null) {
                return;
            }
            probe.a(arg, obj2, obj3, obj4);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * Enter for group through g on af; void, so the arguments reach the caller unchanged.
     */
    public static void __ejt_i_enter_group(Class arg, Object obj2, Object obj3) throws Throwable {
        af probe = PM35Callee.probe;
        try {

            if (probe == null) {
                return;
            }
            probe.g(arg, obj2, obj3);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * Closes the group pair through u(Class).
     */
    public static void __ejt_i_exit_group(Class arg) throws Throwable {
        af probe = PM35Callee.probe;
        try {

            if (probe == null) {
                return;
            }
            probe.u(arg);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * The "dropIndex" label differs from "dropIndexes" in the hook below only by the final letter,
     * so the two labels must be kept distinct to tell the operations apart.
     */
    public static Object __ejt_i_enter_otherOpAsync_dropIndex(Class arg, Object obj2, Object obj3, Class returnType) throws Throwable {
        v probe = PM35Callee.probe;
        try {
            if (probe == null) {
                return obj3;
            }
            return probe.b("dropIndex", arg, obj2, obj3, returnType);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
            return obj3;
        }

    }

    /**
     * Matches the enter hook's "dropIndex" label.
     */
    public static void __ejt_i_exit_otherOpAsync_dropIndex(Class arg) throws Throwable {
        v probe = PM35Callee.probe;
        try {

            if (probe == null) {
                return;
            }
            probe.b("dropIndex", arg);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * The constant 0 is passed to both a(0, ...) here and c(0, ...) at exit, so the pair carries
     * the same number.
     */
    public static void __ejt_i_enter_find_0(Class arg, Object obj2) throws Throwable {
        af probe = PM35Callee.probe;
        try {

            if (probe == null) {
                return;
            }
            probe.a(0, arg, obj2);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * Passes the same 0 as the enter hook.
     */
    public static void __ejt_i_exit_find_0(Class arg) throws Throwable {
        af probe = PM35Callee.probe;
        try {

            if (probe == null) {
                return;
            }
            probe.c(0, arg);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * Enter-only hook: this class has no tryNextBatch exit. The probe's four-argument b result
     * replaces obj3.
     */
    public static Object __ejt_i_enter_tryNextBatch(Class arg, Object obj2, Object obj3, Class returnType) throws Throwable {
        v probe = PM35Callee.probe;
        try {
            if (probe == null) {
                return obj3;
            }
            return probe.b(arg, obj2, obj3, returnType);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
            return obj3;
        }

    }

    /**
     * Four-argument b on af, the only af hook here that takes three data arguments besides
     * findAndModify.
     */
    public static void __ejt_i_enter_go(Class arg, Object obj2, Object obj3, Object obj4) throws Throwable {
        af probe = PM35Callee.probe;
        try {

            if (probe == null) {
                return;
            }
            probe.b(arg, obj2, obj3, obj4);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * Exit for go through j(Class).
     */
    public static void __ejt_i_exit_go(Class arg) throws Throwable {
        af probe = PM35Callee.probe;
        try {

            if (probe == null) {
                return;
            }
            probe.j(arg);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * Same b(String, ...) path as the other otherOpAsync hooks, with "dropIndexes" as the label.
     */
    public static Object __ejt_i_enter_otherOpAsync_dropIndexes(Class arg, Object obj2, Object obj3, Class returnType) throws Throwable {
        v probe = PM35Callee.probe;
        try {
            if (probe == null) {
                return obj3;
            }
            return probe.b("dropIndexes", arg, obj2, obj3, returnType);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
            return obj3;
        }

    }

    /**
     * Exit label matches "dropIndexes" from the enter hook.
     */
    public static void __ejt_i_exit_otherOpAsync_dropIndexes(Class arg) throws Throwable {
        v probe = PM35Callee.probe;
        try {

            if (probe == null) {
                return;
            }
            probe.b("dropIndexes", arg);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * Enter-only hook with no matching exit in this class; the same four-argument a on v is called
     * as in onResult, except that obj3 is a value the probe's result can replace.
     */
    public static Object __ejt_i_enter_nextBatch(Class arg, Object obj2, Object obj3, Class returnType) throws Throwable {
        v probe = PM35Callee.probe;
        try {
            if (probe == null) {
                return obj3;
            }
            return probe.a(arg, obj2, obj3, returnType);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
            return obj3;
        }

    }

    /**
     * Five-argument b on v; the result replaces obj, with obj as the fallback.
     */
    public static Object __ejt_i_enter_findOneAndUpdateAsync(Class c, Object o, Object o1, Object obj, Class returnType) throws Throwable {
        v probe = PM35Callee.probe;
        try {
            if (probe == null) {
                return obj;
            }
            return probe.b(c, o, o1, obj, returnType);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
            return obj;
        }

    }

    /**
     * Exit for findOneAndUpdateAsync through e(Class).
     */
    public static void __ejt_i_exit_findOneAndUpdateAsync(Class arg) throws Throwable {
        v probe = PM35Callee.probe;
        try {
            if (probe == null) {
                return;
            }
            probe.e(arg);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * af's three-argument a, taking the Class and two Objects; bulk calls a with the same arity
     * but casts its last argument to List first.
     */
    public static void __ejt_i_enter_command(Class arg, Object obj2, Object obj3) throws Throwable {
        af probe = PM35Callee.probe;
        try {
            if (probe == null) {
                return;
            }
            probe.a(arg, obj2, obj3);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * Exit for command through k(Class).
     */
    public static void __ejt_i_exit_command(Class arg) throws Throwable {
        af probe = PM35Callee.probe;
        try {
            if (probe == null) {
                return;
            }
            probe.k(arg);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * The four queryOp hooks differ only in the constant passed first, 0 to 3; for example
     * queryOp_1 passes 1 to a(int, Class, Object, Object) here and 1 to b(int, Class) at exit.
     */
    public static void __ejt_i_enter_queryOp_1(Class arg, Object obj2, Object obj3) throws Throwable {
        af probe = PM35Callee.probe;
        try {
            if (probe == null) {
                return;
            }
            probe.a(1, arg, obj2, obj3);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * The 1 must match the enter hook's constant so both sides name the same variant.
     */
    public static void __ejt_i_exit_queryOp_1(Class arg) throws Throwable {
        af probe = PM35Callee.probe;
        try {

            if (probe == null) {
                return;
            }
            probe.b(1, arg);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * Five-argument e on v, while batchCursor uses a four-argument e; obj is returned when the
     * probe is null or fails.
     */
    public static Object __ejt_i_enter_insertAsync(Class c, Object o, Object o1, Object obj, Class returnType) throws Throwable {
        v probe = PM35Callee.probe;
        try {
            if (probe == null) {
                return obj;
            }

            return probe.e(c, o, o1, obj, returnType);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
            return obj;
        }

    }

    /**
     * Exit for insertAsync through i(Class).
     */
    public static void __ejt_i_exit_insertAsync(Class arg) throws Throwable {
        v probe = PM35Callee.probe;
        try {

            if (probe == null) {
                return;
            }
            probe.i(arg);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * Variant 0 of queryOp; 0 goes to a on enter and to b on exit.
     */
    public static void __ejt_i_enter_queryOp_0(Class arg, Object obj2, Object obj3) throws Throwable {
        af probe = PM35Callee.probe;
        try {

            if (probe == null) {
                return;
            }
            probe.a(0, arg, obj2, obj3);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * Passes 0, the same variant number as the enter hook.
     */
    public static void __ejt_i_exit_queryOp_0(Class arg) throws Throwable {
        af probe = PM35Callee.probe;
        try {

            if (probe == null) {
                return;
            }
            probe.b(0, arg);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }


    /**
     * Three-argument e on af, separate from the two-argument e used by retrieve.
     */
    public static void __ejt_i_enter_findOneAndDelete(Class arg, Object obj2, Object obj3) throws Throwable {
        af probe = PM35Callee.probe;
        try {

            if (probe == null) {
                return;
            }
            probe.e(arg, obj2, obj3);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * Exit for findOneAndDelete through p(Class).
     */
    public static void __ejt_i_exit_findOneAndDelete(Class arg) throws Throwable {
        af probe = PM35Callee.probe;
        try {

            if (probe == null) {
                return;
            }
            probe.p(arg);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }


    /**
     * a(String, ...) with "createView"; the result replaces obj3.
     */
    public static Object __ejt_i_enter_dbOpAsync_createView(Class arg, Object obj2, Object obj3, Class returnType) throws Throwable {
        v probe = PM35Callee.probe;
        try {
            if (probe == null) {
                return obj3;
            }
            return probe.a("createView", arg, obj2, obj3, returnType);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
            return obj3;
        }

    }

    /**
     * Matches the "createView" label sent on enter.
     */
    public static void __ejt_i_exit_dbOpAsync_createView(Class arg) throws Throwable {
        v probe = PM35Callee.probe;
        try {
            if (probe == null) {
                return;
            }
            probe.a("createView", arg);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * Label "drop" through a, the dbOpAsync form; the otherOpAsync drop hook below uses the same
     * label through b.
     */
    public static Object __ejt_i_enter_dbOpAsync_drop(Class arg, Object obj2, Object obj3, Class returnType) throws Throwable {
        v probe = PM35Callee.probe;
        try {
            if (probe == null) {
                return obj3;
            }
            return probe.a("drop", arg, obj2, obj3, returnType);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
            return obj3;
        }

    }

    /**
     * a(String, Class) with "drop" closes the dbOpAsync drop pair, not the otherOpAsync one.
     */
    public static void __ejt_i_exit_dbOpAsync_drop(Class arg) throws Throwable {
        v probe = PM35Callee.probe;
        try {

            if (probe == null) {
                return;
            }
            probe.a("drop", arg);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * Same "drop" label as the dbOpAsync hook above, told apart from it only by calling b instead
     * of a.
     */
    public static Object __ejt_i_enter_otherOpAsync_drop(Class arg, Object obj2, Object obj3, Class returnType) throws Throwable {
        v probe = PM35Callee.probe;
        try {
            if (probe == null) {
                return obj3;
            }
            return probe.b("drop", arg, obj2, obj3, returnType);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
            return obj3;
        }

    }

    /**
     * b(String, Class) with "drop" closes the otherOpAsync drop pair.
     */
    public static void __ejt_i_exit_otherOpAsync_drop(Class arg) throws Throwable {
        v probe = PM35Callee.probe;
        try {

            if (probe == null) {
                return;
            }
            probe.b("drop", arg);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * queryOp variant 3; enter and exit both pass 3.
     */
    public static void __ejt_i_enter_queryOp_3(Class arg, Object obj2, Object obj3) throws Throwable {
        af probe = PM35Callee.probe;
        try {
            if (probe == null) {
                return;
            }
            probe.a(3, arg, obj2, obj3);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * Passes 3 so the exit matches the enter hook's variant.
     */
    public static void __ejt_i_exit_queryOp_3(Class arg) throws Throwable {
        af probe = PM35Callee.probe;
        try {

            if (probe == null) {
                return;
            }
            probe.b(3, arg);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * queryOp variant 2, built the same way as variants 0, 1 and 3.
     */
    public static void __ejt_i_enter_queryOp_2(Class arg, Object obj2, Object obj3) throws Throwable {
        af probe = PM35Callee.probe;
        try {

            if (probe == null) {
                return;
            }
            probe.a(2, arg, obj2, obj3);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * Passes 2, matching its enter hook.
     */
    public static void __ejt_i_exit_queryOp_2(Class arg) throws Throwable {
        af probe = PM35Callee.probe;
        try {

            if (probe == null) {
                return;
            }
            probe.b(2, arg);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * The async queryOp hooks pass a variant number too, here 1, to a six-argument a on v; the
     * result replaces obj.
     */
    public static Object __ejt_i_enter_queryOpAsync_1(Class c, Object o, Object o1, Object obj, Class returnType) throws Throwable {
        v probe = PM35Callee.probe;
        try {
            if (probe == null) {
                return obj;
            }
            return probe.a(1, c, o, o1, obj, returnType);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
            return obj;
        }

    }

    /**
     * a(int, Class) with 1; the first parameter's type, int here and String in the dbOpAsync
     * exits, decides which a is called.
     */
    public static void __ejt_i_exit_queryOpAsync_1(Class arg) throws Throwable {
        v probe = PM35Callee.probe;
        try {

            if (probe == null) {
                return;
            }
            probe.a(1, arg);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * "renameCollection" label through the shared otherOpAsync b method.
     */
    public static Object __ejt_i_enter_otherOpAsync_renameCollection(Class arg, Object obj2, Object obj3, Class returnType) throws Throwable {
        v probe = PM35Callee.probe;
        try {
            if (probe == null) {
                return obj3;
            }
            return probe.b("renameCollection", arg, obj2, obj3, returnType);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
            return obj3;
        }

    }

    /**
     * Exit label matches "renameCollection".
     */
    public static void __ejt_i_exit_otherOpAsync_renameCollection(Class arg) throws Throwable {
        v probe = PM35Callee.probe;
        try {

            if (probe == null) {
                return;
            }
            probe.b("renameCollection", arg);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * Two-argument e on af; retrieve passes one data argument.
     */
    public static void __ejt_i_enter_retrieve(Class arg, Object obj2) throws Throwable {
        af probe = PM35Callee.probe;
        try {

            if (probe == null) {
                return;
            }
            probe.e(arg, obj2);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * Exit for retrieve through x(Class).
     */
    public static void __ejt_i_exit_retrieve(Class arg) throws Throwable {
        af probe = PM35Callee.probe;
        try {
            if (probe == null) {
                return;
            }
            probe.x(arg);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * Three-argument f on af for mapReduce; mapReduceIterator uses b instead.
     */
    public static void __ejt_i_enter_mapReduce(Class arg, Object obj2, Object obj3) throws Throwable {
        af probe = PM35Callee.probe;
        try {

            if (probe == null) {
                return;
            }
            probe.f(arg, obj2, obj3);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * Closes the mapReduce pair through q(Class).
     */
    public static void __ejt_i_exit_mapReduce(Class arg) throws Throwable {
        af probe = PM35Callee.probe;
        try {

            if (probe == null) {
                return;
            }
            probe.q(arg);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * Async queryOp variant 3; 3 goes to a on both enter and exit.
     */
    public static Object __ejt_i_enter_queryOpAsync_3(Class c, Object o, Object o1, Object obj, Class returnType) throws Throwable {
        v probe = PM35Callee.probe;
        try {
            if (probe == null) {
                return obj;
            }
            return probe.a(3, c, o, o1, obj, returnType);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
            return obj;
        }

    }

    /**
     * Passes 3, matching the enter hook.
     */
    public static void __ejt_i_exit_queryOpAsync_3(Class arg) throws Throwable {
        v probe = PM35Callee.probe;
        try {
            if (probe == null) {
                return;
            }
            probe.a(3, arg);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * Async queryOp variant 2, with obj as the fallback.
     */
    public static Object __ejt_i_enter_queryOpAsync_2(Class c, Object o, Object o1, Object obj, Class returnType) throws Throwable {
        v probe = PM35Callee.probe;
        try {
            if (probe == null) {
                return obj;
            }
            return probe.a(2, c, o, o1, obj, returnType);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
            return obj;
        }

    }

    /**
     * Passes 2, matching the enter hook.
     */
    public static void __ejt_i_exit_queryOpAsync_2(Class arg) throws Throwable {
        v probe = PM35Callee.probe;
        try {
            if (probe == null) {
                return;
            }
            probe.a(2, arg);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * obj3 is cast to List before the call. A non-List value throws ClassCastException inside the
     * try, which is reported and the probe is not called; null passes the cast.
     */
    public static void __ejt_i_enter_bulk(Class arg, Object obj2, Object obj3) throws Throwable {
        af probe = PM35Callee.probe;
        try {
            if (probe == null) {
                return;
            }
            probe.a(arg, obj2, (List) obj3);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * Exit for bulk through w(Class).
     */
    public static void __ejt_i_exit_bulk(Class arg) throws Throwable {
        af probe = PM35Callee.probe;
        try {
            if (probe == null) {
                return;
            }
            probe.w(arg);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * Four-argument c on v; the result replaces obj3, and its exit calls a(Class) rather than
     * another c.
     */
    public static Object __ejt_i_enter_mrToCollection(Class arg, Object obj2, Object obj3, Class returnType) throws Throwable {
        v probe = PM35Callee.probe;
        try {
            if (probe == null) {
                return obj3;
            }
            return probe.c(arg, obj2, obj3, returnType);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
            return obj3;
        }

    }

    /**
     * Exit for mrToCollection through a(Class).
     */
    public static void __ejt_i_exit_mrToCollection(Class arg) throws Throwable {
        v probe = PM35Callee.probe;
        try {
            if (probe == null) {
                return;
            }
            probe.a(arg);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * Enter-only hook with no exit in this class; two-argument a on v, and nothing is returned.
     */
    public static void __ejt_i_enter_closeCursor(Class arg, Object obj2) throws Throwable {
        v probe = PM35Callee.probe;
        try {
            if (probe == null) {
                return;
            }
            probe.a(arg, obj2);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * The boolean flag is forwarded as a primitive, so unlike the Object arguments it can never be
     * null.
     */
    public static void __ejt_i_enter_findAndModify(Class arg, Object obj1, Object obj2, boolean flag) throws Throwable {
        af probe = PM35Callee.probe;
        try {
            if (probe == null) {
                return;
            }
            probe.a(arg, obj1, obj2, flag);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }

    /**
     * Closes the findAndModify pair through m(Class); like every exit hook it passes only the
     * Class.
     */
    public static void __ejt_i_exit_findAndModify(Class arg) throws Throwable {
        af probe = PM35Callee.probe;
        try {
            if (probe == null) {
                return;
            }
            probe.m(arg);
        } catch (Throwable thr) {
            PM35Callee.probe.handleThrowable(thr);
        }

    }


}
