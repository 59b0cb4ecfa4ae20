/*
 * Connects instrumented code to whichever probe is stored in the shared static field. Each static
 * hook reads that field once and does nothing when it is null. Otherwise it casts its untyped
 * state argument and forwards everything to the matching enter or exit method of the probe. Void
 * hooks only notify the probe. Object-returning hooks let the probe supply a value, and give back
 * one of their own arguments when no probe is set or the forwarded call fails. Any Throwable
 * raised while casting or forwarding is caught and passed to the probe's handleThrowable, so probe
 * failures reach the caller only if that handler itself throws.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.mongo.AsyncMongoProbe;
import com.zendeno.agent.probe.mongo.AsyncOperationArgs;
import com.zendeno.agent.probe.mongo.MongoProbe;
import com.zendeno.agent.probe.mongo.OperationArgs;

import java.util.List;

/**
 * 插桩代码调用的入口，转发给当前探针；探针未设置或出错时返回原值。
 */
public final class PM35Callee {

    /**
     * The one probe shared by every hook in this class. While it is null every void hook is a
     * no-op, and every returning hook hands back its pass-through argument untouched. Reassigning
     * it affects later calls only, because a running hook keeps the reference it read at entry.
     */
    public static AsyncMongoProbe probe;

    /**
     * Exit hook with no value to pass through, so a null probe just returns. The cast to
     * AsyncOperationArgs sits inside the try, so a state object of the wrong type is reported
     * through handleThrowable instead of surfacing in the instrumented method.
     */
    public static void __ejt_i_exit_batchCursor(Class cls, Object arg) throws Throwable {
        // Reads the shared field once, so the null test and the forwarded call see the same probe
        // even if the field is reassigned in between.
        AsyncMongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.exitBatchCursor(cls, (AsyncOperationArgs) arg);
            } catch (Throwable t) {
                // Any Throwable that handleThrowable itself throws is not caught here. It leaves
                // the hook and reaches the instrumented caller, as the throws Throwable clause
                // permits.
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Enter hook whose return value the instrumented code receives in place of arg1. The probe may
     * return a substitute, and every path without a successful probe call yields arg1 itself.
     * Example: with the field null the method returns arg1 at once. With a probe whose
     * enterBatchCursor throws, the Throwable goes to handleThrowable and arg1 is still returned.
     */
    public static Object __ejt_i_enter_batchCursor(Class cls, Object arg, Object arg1, Object arg2, Class cls2) throws Throwable {
        AsyncMongoProbe probe = PM35Callee.probe;
        // With no probe installed the original value goes straight back, with no cast and no call,
        // so the hook costs only a field read.
        if (probe == null) {
            return arg1;
        }
        Object o;
        try {
            // Only arg is cast; arg1, arg2 and cls2 are forwarded untouched. A ClassCastException
            // from the cast is handled exactly like an exception thrown by the probe.
            o = probe.enterBatchCursor(cls, (AsyncOperationArgs) arg, arg1, arg2, cls2);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            // Falling back to arg1 after a failure keeps the caller's original value rather than
            // leaving it null.
            o = arg1;
        }
        return o;
    }

    /**
     * Enter-only hook with no matching exit in this class. It returns nothing, so the probe can
     * observe arg1 but cannot replace it.
     */
    public static void __ejt_i_enter_closeCursor(Class cls, Object arg, Object arg1) throws Throwable {
        AsyncMongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.enterCloseCursor(cls, (AsyncOperationArgs) arg, arg1);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Same contract as the batchCursor enter hook, aimed at enterNextBatch: arg1 is returned
     * whenever the probe is absent or fails, otherwise the probe's result is.
     */
    public static Object __ejt_i_enter_nextBatch(Class cls, Object arg, Object arg1, Object arg2, Class cls2) throws Throwable {
        AsyncMongoProbe probe = PM35Callee.probe;
        if (probe == null) {
            return arg1;
        }
        Object o;
        try {
            o = probe.enterNextBatch(cls, (AsyncOperationArgs) arg, arg1, arg2, cls2);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            o = arg1;
        }
        return o;
    }

    /**
     * Argument order and arg1 fallback match the nextBatch hook exactly; only the probe method
     * differs.
     */
    public static Object __ejt_i_enter_tryNextBatch(Class cls, Object arg, Object arg1, Object arg2, Class cls2) throws Throwable {
        AsyncMongoProbe probe = PM35Callee.probe;
        if (probe == null) {
            return arg1;
        }
        Object o;
        try {
            o = probe.enterTryNextBatch(cls, (AsyncOperationArgs) arg, arg1, arg2, cls2);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            o = arg1;
        }
        return o;
    }

    /**
     * Synchronous hook: arg is cast to OperationArgs rather than the async variant, and the probe
     * is used through the MongoProbe type.
     */
    public static void __ejt_i_enter_mapReduceIterator(Class cls, Object arg, Object arg1) throws Throwable {
        // Assigning the AsyncMongoProbe field to a MongoProbe local compiles only because
        // AsyncMongoProbe is a subtype of MongoProbe, so one installed probe serves both the
        // synchronous and the asynchronous hooks.
        MongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.enterMapReduceIterator(cls, (OperationArgs) arg, arg1);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Exit counterpart of the mapReduceIterator enter hook; only the class and the cast state
     * object reach the probe.
     */
    public static void __ejt_i_exit_mapReduceIterator(Class cls, Object arg) throws Throwable {
        MongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.exitMapReduceIterator(cls, (OperationArgs) arg);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Passes arg1 unchanged to enterDistinctIterator. As in every void hook, a missing probe means
     * neither the cast nor the call happens.
     */
    public static void __ejt_i_enter_distinctIterator(Class cls, Object arg, Object arg1) throws Throwable {
        MongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.enterDistinctIterator(cls, (OperationArgs) arg, arg1);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Exit counterpart for distinctIterator; a cast failure on arg is reported through
     * handleThrowable like any other probe exception.
     */
    public static void __ejt_i_exit_distinctIterator(Class cls, Object arg) throws Throwable {
        MongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.exitDistinctIterator(cls, (OperationArgs) arg);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Shaped like the other iterator hooks: class, OperationArgs state and one extra value.
     */
    public static void __ejt_i_enter_mongoIterableImpl(Class cls, Object arg, Object arg1) throws Throwable {
        MongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.enterMongoIterableImpl(cls, (OperationArgs) arg, arg1);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Returns nothing, so a failing probe here changes no value seen by the caller.
     */
    public static void __ejt_i_exit_mongoIterableImpl(Class cls, Object arg) throws Throwable {
        MongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.exitMongoIterableImpl(cls, (OperationArgs) arg);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Async bulk enter hook whose pass-through value is arg2, not arg1. arg1 is forwarded only as
     * context, while arg2 is both the list handed to the probe and the fallback result. Example:
     * if arg2 is not a List, the cast throws ClassCastException inside the try, the error goes to
     * handleThrowable, and the original arg2 is returned.
     */
    public static Object __ejt_i_enter_bulkAsync(Class cls, Object arg, Object arg1, Object arg2, Object arg3, Class cls2) throws Throwable {
        AsyncMongoProbe probe = PM35Callee.probe;
        if (probe == null) {
            return arg2;
        }
        Object o;
        try {
            // The List cast applies only on the way into the probe. The fallback paths return arg2
            // uncast, so when the probe is null the type of arg2 is never checked.
            o = probe.enterBulkAsync(cls, (AsyncOperationArgs) arg, arg1, (List) arg2, arg3, cls2);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            o = arg2;
        }
        return o;
    }

    /**
     * Exit side of the async bulk path; it receives neither the list nor a fallback value.
     */
    public static void __ejt_i_exit_bulkAsync(Class cls, Object arg) throws Throwable {
        AsyncMongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.exitBulkAsync(cls, (AsyncOperationArgs) arg);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Returns the probe's value or arg2. arg1 and arg3 reach the probe as they are and are never
     * returned by this hook.
     */
    public static Object __ejt_i_enter_findOneAndDeleteAsync(Class cls, Object arg, Object arg1, Object arg2, Object arg3, Class cls2) throws Throwable {
        AsyncMongoProbe probe = PM35Callee.probe;
        if (probe == null) {
            return arg2;
        }
        Object o;
        try {
            o = probe.enterFindOneAndDeleteAsync(cls, (AsyncOperationArgs) arg, arg1, arg2, arg3, cls2);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            o = arg2;
        }
        return o;
    }

    /**
     * Only notifies the async probe; the matching enter hook is the one that can substitute a
     * value.
     */
    public static void __ejt_i_exit_findOneAndDeleteAsync(Class cls, Object arg) throws Throwable {
        AsyncMongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.exitFindOneAndDeleteAsync(cls, (AsyncOperationArgs) arg);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Passes the fixed int 0 ahead of the class to enterFind, together with the cast state and one
     * extra value.
     */
    public static void __ejt_i_enter_find_0(Class cls, Object arg, Object arg1) throws Throwable {
        MongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.enterFind(0, cls, (OperationArgs) arg, arg1);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Uses the same fixed 0 as its enter hook, so the probe receives the same int on both calls.
     */
    public static void __ejt_i_exit_find_0(Class cls, Object arg) throws Throwable {
        MongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.exitFind(0, cls, (OperationArgs) arg);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Synchronous bulk enter hook. arg2 is cast to List inside the try, so a non-list value is
     * reported rather than thrown. Unlike the async variant, nothing is returned.
     */
    public static void __ejt_i_enter_bulk(Class cls, Object arg, Object arg1, Object arg2) throws Throwable {
        MongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.enterBulk(cls, (OperationArgs) arg, arg1, (List) arg2);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Exit side of the synchronous bulk path; the list seen on entry is not passed again.
     */
    public static void __ejt_i_exit_bulk(Class cls, Object arg) throws Throwable {
        MongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.exitBulk(cls, (OperationArgs) arg);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * The four queryOp enter hooks differ only in the int literal, 0 to 3, passed first to
     * enterQueryOp. Which hook the instrumented site calls decides which literal the probe
     * receives.
     */
    public static void __ejt_i_enter_queryOp_0(Class cls, Object arg, Object arg1, Object arg2) throws Throwable {
        MongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.enterQueryOp(0, cls, (OperationArgs) arg, arg1, arg2);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Paired with queryOp_0 and passes the same 0 to exitQueryOp.
     */
    public static void __ejt_i_exit_queryOp_0(Class cls, Object arg) throws Throwable {
        MongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.exitQueryOp(0, cls, (OperationArgs) arg);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Literal 1; arg1 and arg2 follow the cast state object in their original order.
     */
    public static void __ejt_i_enter_queryOp_1(Class cls, Object arg, Object arg1, Object arg2) throws Throwable {
        MongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.enterQueryOp(1, cls, (OperationArgs) arg, arg1, arg2);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Keeps the literal 1, so enter and exit for this variant carry the same int.
     */
    public static void __ejt_i_exit_queryOp_1(Class cls, Object arg) throws Throwable {
        MongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.exitQueryOp(1, cls, (OperationArgs) arg);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Literal 2, otherwise identical to the other queryOp enter hooks.
     */
    public static void __ejt_i_enter_queryOp_2(Class cls, Object arg, Object arg1, Object arg2) throws Throwable {
        MongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.enterQueryOp(2, cls, (OperationArgs) arg, arg1, arg2);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Exit side for literal 2.
     */
    public static void __ejt_i_exit_queryOp_2(Class cls, Object arg) throws Throwable {
        MongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.exitQueryOp(2, cls, (OperationArgs) arg);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Literal 3, the highest value any queryOp hook passes.
     */
    public static void __ejt_i_enter_queryOp_3(Class cls, Object arg, Object arg1, Object arg2) throws Throwable {
        MongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.enterQueryOp(3, cls, (OperationArgs) arg, arg1, arg2);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Exit side for literal 3, the last of the synchronous queryOp pairs.
     */
    public static void __ejt_i_exit_queryOp_3(Class cls, Object arg) throws Throwable {
        MongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.exitQueryOp(3, cls, (OperationArgs) arg);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Async query enter hook with literal 1. No queryOpAsync_0 hook is declared, so the async
     * literals run from 1 to 3. Like the other async hooks that take arg3, it falls back to arg2.
     */
    public static Object __ejt_i_enter_queryOpAsync_1(Class cls, Object arg, Object arg1, Object arg2, Object arg3, Class cls2) throws Throwable {
        AsyncMongoProbe probe = PM35Callee.probe;
        if (probe == null) {
            return arg2;
        }
        Object o;
        try {
            o = probe.enterQueryOpAsync(1, cls, (AsyncOperationArgs) arg, arg1, arg2, arg3, cls2);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            o = arg2;
        }
        return o;
    }

    /**
     * Paired with queryOpAsync_1 and repeats its literal 1.
     */
    public static void __ejt_i_exit_queryOpAsync_1(Class cls, Object arg) throws Throwable {
        AsyncMongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.exitQueryOpAsync(1, cls, (AsyncOperationArgs) arg);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * A probe that returns null makes this hook return null. Only a thrown Throwable, or a missing
     * probe, triggers the arg2 fallback.
     */
    public static Object __ejt_i_enter_queryOpAsync_2(Class cls, Object arg, Object arg1, Object arg2, Object arg3, Class cls2) throws Throwable {
        AsyncMongoProbe probe = PM35Callee.probe;
        if (probe == null) {
            return arg2;
        }
        Object o;
        try {
            o = probe.enterQueryOpAsync(2, cls, (AsyncOperationArgs) arg, arg1, arg2, arg3, cls2);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            o = arg2;
        }
        return o;
    }

    /**
     * Exit side for async literal 2.
     */
    public static void __ejt_i_exit_queryOpAsync_2(Class cls, Object arg) throws Throwable {
        AsyncMongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.exitQueryOpAsync(2, cls, (AsyncOperationArgs) arg);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Async literal 3, the last of the queryOpAsync variants.
     */
    public static Object __ejt_i_enter_queryOpAsync_3(Class cls, Object arg, Object arg1, Object arg2, Object arg3, Class cls2) throws Throwable {
        AsyncMongoProbe probe = PM35Callee.probe;
        if (probe == null) {
            return arg2;
        }
        Object o;
        try {
            o = probe.enterQueryOpAsync(3, cls, (AsyncOperationArgs) arg, arg1, arg2, arg3, cls2);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            o = arg2;
        }
        return o;
    }

    /**
     * Exit side for async literal 3.
     */
    public static void __ejt_i_exit_queryOpAsync_3(Class cls, Object arg) throws Throwable {
        AsyncMongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.exitQueryOpAsync(3, cls, (AsyncOperationArgs) arg);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * arg2 comes back when no probe is set or enterRunCommandAsync throws; otherwise the probe's
     * own return value is handed back.
     */
    public static Object __ejt_i_enter_runCommandAsync(Class cls, Object arg, Object arg1, Object arg2, Object arg3, Class cls2) throws Throwable {
        AsyncMongoProbe probe = PM35Callee.probe;
        if (probe == null) {
            return arg2;
        }
        Object o;
        try {
            o = probe.enterRunCommandAsync(cls, (AsyncOperationArgs) arg, arg1, arg2, arg3, cls2);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            o = arg2;
        }
        return o;
    }

    /**
     * Only the class and the async state reach exitRunCommandAsync.
     */
    public static void __ejt_i_exit_runCommandAsync(Class cls, Object arg) throws Throwable {
        AsyncMongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.exitRunCommandAsync(cls, (AsyncOperationArgs) arg);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Synchronous command enter hook forwarding two extra values. Because it is void, the probe
     * cannot replace either of them.
     */
    public static void __ejt_i_enter_command(Class cls, Object arg, Object arg1, Object arg2) throws Throwable {
        MongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.enterCommand(cls, (OperationArgs) arg, arg1, arg2);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Closes the command pair; any probe failure is handled here and does not reach the caller.
     */
    public static void __ejt_i_exit_command(Class cls, Object arg) throws Throwable {
        MongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.exitCommand(cls, (OperationArgs) arg);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Forwards three extra values, arg1 to arg3, in their original order after the cast state
     * object.
     */
    public static void __ejt_i_enter_go(Class cls, Object arg, Object arg1, Object arg2, Object arg3) throws Throwable {
        MongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.enterGo(cls, (OperationArgs) arg, arg1, arg2, arg3);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Exit side of go; the three values seen on entry are not passed again.
     */
    public static void __ejt_i_exit_go(Class cls, Object arg) throws Throwable {
        MongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.exitGo(cls, (OperationArgs) arg);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * The three dbOpAsync enter hooks share enterDbOpAsync and differ only in the name string
     * passed first, here "createCollection". Like the cursor hooks, they fall back to arg1.
     */
    public static Object __ejt_i_enter_dbOpAsync_createCollection(Class cls, Object arg, Object arg1, Object arg2, Class cls2) throws Throwable {
        AsyncMongoProbe probe = PM35Callee.probe;
        if (probe == null) {
            return arg1;
        }
        Object o;
        try {
            o = probe.enterDbOpAsync("createCollection", cls, (AsyncOperationArgs) arg, arg1, arg2, cls2);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            o = arg1;
        }
        return o;
    }

    /**
     * Passes the same "createCollection" string as its enter hook.
     */
    public static void __ejt_i_exit_dbOpAsync_createCollection(Class cls, Object arg) throws Throwable {
        AsyncMongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.exitDbOpAsync("createCollection", cls, (AsyncOperationArgs) arg);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * The name "drop" is also used by the otherOpAsync drop hook. That hook calls
     * enterOtherOpAsync instead, so the probe method, not the string, separates the two.
     */
    public static Object __ejt_i_enter_dbOpAsync_drop(Class cls, Object arg, Object arg1, Object arg2, Class cls2) throws Throwable {
        AsyncMongoProbe probe = PM35Callee.probe;
        if (probe == null) {
            return arg1;
        }
        Object o;
        try {
            o = probe.enterDbOpAsync("drop", cls, (AsyncOperationArgs) arg, arg1, arg2, cls2);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            o = arg1;
        }
        return o;
    }

    /**
     * Exit for the dbOpAsync drop, routed to exitDbOpAsync.
     */
    public static void __ejt_i_exit_dbOpAsync_drop(Class cls, Object arg) throws Throwable {
        AsyncMongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.exitDbOpAsync("drop", cls, (AsyncOperationArgs) arg);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Returns the probe's value for "createView", or arg1 when there is no probe or it throws.
     */
    public static Object __ejt_i_enter_dbOpAsync_createView(Class cls, Object arg, Object arg1, Object arg2, Class cls2) throws Throwable {
        AsyncMongoProbe probe = PM35Callee.probe;
        if (probe == null) {
            return arg1;
        }
        Object o;
        try {
            o = probe.enterDbOpAsync("createView", cls, (AsyncOperationArgs) arg, arg1, arg2, cls2);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            o = arg1;
        }
        return o;
    }

    /**
     * Uses the same "createView" string as the enter hook above.
     */
    public static void __ejt_i_exit_dbOpAsync_createView(Class cls, Object arg) throws Throwable {
        AsyncMongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.exitDbOpAsync("createView", cls, (AsyncOperationArgs) arg);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * The six otherOpAsync enter hooks call enterOtherOpAsync with a name string and return its
     * value, falling back to arg1. This one passes "drop".
     */
    public static Object __ejt_i_enter_otherOpAsync_drop(Class cls, Object arg, Object arg1, Object arg2, Class cls2) throws Throwable {
        AsyncMongoProbe probe = PM35Callee.probe;
        if(probe == null) {
            return arg1;
        }
        Object o;
        try {
            o = probe.enterOtherOpAsync( "drop", cls, (AsyncOperationArgs) arg, arg1, arg2, cls2);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            o = arg1;
        }
        return o;
    }

    /**
     * Routed to exitOtherOpAsync, which keeps it apart from the dbOpAsync drop exit even though
     * the string is identical.
     */
    public static void __ejt_i_exit_otherOpAsync_drop(Class cls, Object arg) throws Throwable {
        AsyncMongoProbe probe = PM35Callee.probe;
        if(probe != null) {
            try{
                probe.exitOtherOpAsync( "drop", cls, (AsyncOperationArgs) arg);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Name "createIndex"; same arg1 fallback as its siblings.
     */
    public static Object __ejt_i_enter_otherOpAsync_createIndex(Class cls, Object arg, Object arg1, Object arg2, Class cls2) throws Throwable {
        AsyncMongoProbe probe = PM35Callee.probe;
        if (probe == null) {
            return arg1;
        }
        Object o;
        try {
            o = probe.enterOtherOpAsync("createIndex", cls, (AsyncOperationArgs) arg, arg1, arg2, cls2);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            o = arg1;
        }
        return o;
    }

    /**
     * Passes "createIndex" again so the probe can match enter and exit by name.
     */
    public static void __ejt_i_exit_otherOpAsync_createIndex(Class cls, Object arg) throws Throwable {
        AsyncMongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.exitOtherOpAsync("createIndex", cls, (AsyncOperationArgs) arg);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * "createIndexes" is a different string from "createIndex", so the probe receives two distinct
     * names for the two hooks.
     */
    public static Object __ejt_i_enter_otherOpAsync_createIndexes(Class cls, Object arg, Object arg1, Object arg2, Class cls2) throws Throwable {
        AsyncMongoProbe probe = PM35Callee.probe;
        if (probe == null) {
            return arg1;
        }
        Object o;
        try {
            o = probe.enterOtherOpAsync("createIndexes", cls, (AsyncOperationArgs) arg, arg1, arg2, cls2);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            o = arg1;
        }
        return o;
    }

    /**
     * Exit side for "createIndexes".
     */
    public static void __ejt_i_exit_otherOpAsync_createIndexes(Class cls, Object arg) throws Throwable {
        AsyncMongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.exitOtherOpAsync("createIndexes", cls, (AsyncOperationArgs) arg);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Name "dropIndex"; the cls2 class argument is forwarded but never inspected here.
     */
    public static Object __ejt_i_enter_otherOpAsync_dropIndex(Class cls, Object arg, Object arg1, Object arg2, Class cls2) throws Throwable {
        AsyncMongoProbe probe = PM35Callee.probe;
        if (probe == null) {
            return arg1;
        }
        Object o;
        try {
            o = probe.enterOtherOpAsync("dropIndex", cls, (AsyncOperationArgs) arg, arg1, arg2, cls2);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            o = arg1;
        }
        return o;
    }

    /**
     * Exit side for "dropIndex".
     */
    public static void __ejt_i_exit_otherOpAsync_dropIndex(Class cls, Object arg) throws Throwable {
        AsyncMongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.exitOtherOpAsync("dropIndex", cls, (AsyncOperationArgs) arg);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Name "dropIndexes", again distinct from the singular form.
     */
    public static Object __ejt_i_enter_otherOpAsync_dropIndexes(Class cls, Object arg, Object arg1, Object arg2, Class cls2) throws Throwable {
        AsyncMongoProbe probe = PM35Callee.probe;
        if (probe == null) {
            return arg1;
        }
        Object o;
        try {
            o = probe.enterOtherOpAsync("dropIndexes", cls, (AsyncOperationArgs) arg, arg1, arg2, cls2);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            o = arg1;
        }
        return o;
    }

    /**
     * Exit side for "dropIndexes".
     */
    public static void __ejt_i_exit_otherOpAsync_dropIndexes(Class cls, Object arg) throws Throwable {
        AsyncMongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.exitOtherOpAsync("dropIndexes", cls, (AsyncOperationArgs) arg);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Name "renameCollection"; like its siblings it returns arg1 when the probe is absent or
     * throws.
     */
    public static Object __ejt_i_enter_otherOpAsync_renameCollection(Class cls, Object arg, Object arg1, Object arg2, Class cls2) throws Throwable {
        AsyncMongoProbe probe = PM35Callee.probe;
        if (probe == null) {
            return arg1;
        }
        Object o;
        try {
            o = probe.enterOtherOpAsync("renameCollection", cls, (AsyncOperationArgs) arg, arg1, arg2, cls2);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            o = arg1;
        }
        return o;
    }

    /**
     * Last of the otherOpAsync exits; it carries the same "renameCollection" string.
     */
    public static void __ejt_i_exit_otherOpAsync_renameCollection(Class cls, Object arg) throws Throwable {
        AsyncMongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.exitOtherOpAsync("renameCollection", cls, (AsyncOperationArgs) arg);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Async enter hook with no exit partner and no return value. It forwards three values to
     * enterOnResult, so the probe can observe a result but cannot substitute one.
     */
    public static void __ejt_i_enter_onResult(Class cls, Object arg, Object arg1, Object arg2, Object arg3) throws Throwable {
        AsyncMongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.enterOnResult(cls, (AsyncOperationArgs) arg, arg1, arg2, arg3);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Synchronous findOneAndUpdate enter hook. It forwards two values and returns nothing, unlike
     * the async variant further down.
     */
    public static void __ejt_i_enter_findOneAndUpdate(Class cls, Object arg, Object arg1, Object arg2) throws Throwable {
        MongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.enterFindOneAndUpdate(cls, (OperationArgs) arg, arg1, arg2);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Exit side of the synchronous findOneAndUpdate.
     */
    public static void __ejt_i_exit_findOneAndUpdate(Class cls, Object arg) throws Throwable {
        MongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.exitFindOneAndUpdate(cls, (OperationArgs) arg);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Returns the probe's value, or arg2 when there is no probe or the call throws; arg1 and arg3
     * are context only.
     */
    public static Object __ejt_i_enter_findOneAndUpdateAsync(Class cls, Object arg, Object arg1, Object arg2, Object arg3, Class cls2) throws Throwable {
        AsyncMongoProbe probe = PM35Callee.probe;
        if (probe == null) {
            return arg2;
        }
        Object o;
        try {
            o = probe.enterFindOneAndUpdateAsync(cls, (AsyncOperationArgs) arg, arg1, arg2, arg3, cls2);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            o = arg2;
        }
        return o;
    }

    /**
     * Exit side of the async findOneAndUpdate.
     */
    public static void __ejt_i_exit_findOneAndUpdateAsync(Class cls, Object arg) throws Throwable {
        AsyncMongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.exitFindOneAndUpdateAsync(cls, (AsyncOperationArgs) arg);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Synchronous findOneAndDelete enter hook: void, with two forwarded values.
     */
    public static void __ejt_i_enter_findOneAndDelete(Class cls, Object arg, Object arg1, Object arg2) throws Throwable {
        MongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.enterFindOneAndDelete(cls, (OperationArgs) arg, arg1, arg2);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Exit side of the synchronous findOneAndDelete.
     */
    public static void __ejt_i_exit_findOneAndDelete(Class cls, Object arg) throws Throwable {
        MongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.exitFindOneAndDelete(cls, (OperationArgs) arg);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Kept separate from the mapReduceIterator hooks, which forward one value where this one
     * forwards two.
     */
    public static void __ejt_i_enter_mapReduce(Class cls, Object arg, Object arg1, Object arg2) throws Throwable {
        MongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.enterMapReduce(cls, (OperationArgs) arg, arg1, arg2);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Exit side of mapReduce.
     */
    public static void __ejt_i_exit_mapReduce(Class cls, Object arg) throws Throwable {
        MongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.exitMapReduce(cls, (OperationArgs) arg);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Uses the arg1 fallback like the dbOpAsync hooks rather than the arg2 fallback of the hooks
     * that take arg3.
     */
    public static Object __ejt_i_enter_mrToCollection(Class cls, Object arg, Object arg1, Object arg2, Class cls2) throws Throwable {
        AsyncMongoProbe probe = PM35Callee.probe;
        if(probe == null) {
            return arg1;
        }
        Object o;
        try {
            o = probe.enterMrToCollection(cls, (AsyncOperationArgs)arg, arg1, arg2, cls2);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            o = arg1;
        }
        return o;
    }

    /**
     * Exit side of mrToCollection.
     */
    public static void __ejt_i_exit_mrToCollection(Class cls, Object arg) throws Throwable {
        AsyncMongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.exitMrToCollection(cls, (AsyncOperationArgs) arg);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Forwards arg1 and arg2 after the cast state; returns nothing.
     */
    public static void __ejt_i_enter_insert(Class cls, Object arg, Object arg1, Object arg2) throws Throwable {
        MongoProbe probe = PM35Callee.probe;
        if (probe != null){
            try {
                probe.enterInsert(cls, (OperationArgs)arg, arg1, arg2);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Exit side of the synchronous insert.
     */
    public static void __ejt_i_exit_insert(Class cls, Object arg) throws Throwable {
        MongoProbe probe = PM35Callee.probe;
        if (probe != null){
            try {
                probe.exitInsert(cls, (OperationArgs) arg);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * The value handed back to the caller is the probe's return, or arg2 on either fallback path.
     */
    public static Object __ejt_i_enter_insertAsync(Class cls, Object arg, Object arg1, Object arg2, Object arg3, Class cls2) throws Throwable {
        AsyncMongoProbe probe = PM35Callee.probe;
        if (probe == null){
            return arg2;
        }
        Object o;
        try {
            o = probe.enterInsertAsync(cls, (AsyncOperationArgs)arg, arg1, arg2, arg3, cls2);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            o = arg2;
        }
        return o;
    }

    /**
     * Exit side of insertAsync.
     */
    public static void __ejt_i_exit_insertAsync(Class cls, Object arg) throws Throwable {
        AsyncMongoProbe probe = PM35Callee.probe;
        if (probe != null){
            try {
                probe.exitInsertAsync(cls, (AsyncOperationArgs) arg);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * The only hook here with a primitive parameter: the boolean arg3 reaches enterFindAndModify
     * as given, after two Object values.
     */
    public static void __ejt_i_enter_findAndModify(Class cls, Object arg, Object arg1, Object arg2, boolean arg3) throws Throwable {
        MongoProbe probe = PM35Callee.probe;
        if (probe != null){
            try {
                probe.enterFindAndModify(cls, (OperationArgs) arg, arg1, arg2, arg3);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Exit side of findAndModify; the boolean is not passed again.
     */
    public static void __ejt_i_exit_findAndModify(Class cls, Object arg) throws Throwable {
        MongoProbe probe = PM35Callee.probe;
        if (probe != null){
            try {
                probe.exitFindAndModify(cls, (OperationArgs) arg);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Synchronous findOneAndReplace enter hook with two forwarded values.
     */
    public static void __ejt_i_enter_findOneAndReplace(Class cls, Object arg, Object arg1, Object arg2) throws Throwable {
        MongoProbe probe = PM35Callee.probe;
        if (probe != null){
            try {
                probe.enterFindOneAndReplace(cls, (OperationArgs)arg, arg1, arg2);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Exit side of the synchronous findOneAndReplace.
     */
    public static void __ejt_i_exit_findOneAndReplace(Class cls, Object arg) throws Throwable {
        MongoProbe probe = PM35Callee.probe;
        if (probe != null){
            try {
                probe.exitFindOneAndReplace(cls, (OperationArgs) arg);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Returns the probe's value or arg2, following the same pattern as the other async
     * find-and-modify hooks.
     */
    public static Object __ejt_i_enter_findOneAndReplaceAsync(Class cls, Object arg, Object arg1, Object arg2, Object arg3, Class cls2) throws Throwable {
        AsyncMongoProbe probe = PM35Callee.probe;
        if (probe == null){
            return arg2;
        }
        Object o;
        try {
            o = probe.enterFindOneAndReplaceAsync(cls, (AsyncOperationArgs)arg, arg1, arg2, arg3, cls2);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            o = arg2;
        }
        return o;
    }

    /**
     * Exit side of the async findOneAndReplace.
     */
    public static void __ejt_i_exit_findOneAndReplaceAsync(Class cls, Object arg) throws Throwable {
        AsyncMongoProbe probe = PM35Callee.probe;
        if (probe != null){
            try {
                probe.exitFindOneAndReplaceAsync(cls, (AsyncOperationArgs)arg);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Synchronous aggregate enter hook forwarding two values.
     */
    public static void __ejt_i_enter_aggregate(Class cls, Object arg, Object arg1, Object arg2) throws Throwable {
        MongoProbe probe = PM35Callee.probe;
        if (probe != null){
            try {
                probe.enterAggregate(cls, (OperationArgs) arg, arg1, arg2);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Exit side of aggregate.
     */
    public static void __ejt_i_exit_aggregate(Class cls, Object arg) throws Throwable {
        MongoProbe probe = PM35Callee.probe;
        if (probe != null){
            try {
                probe.exitAggregate(cls, (OperationArgs) arg);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Falls back to arg1, matching mrToCollection rather than the hooks that take arg3.
     */
    public static Object __ejt_i_enter_aggregateToCollection(Class cls, Object arg, Object arg1, Object arg2, Class cls2) throws Throwable {
        AsyncMongoProbe probe = PM35Callee.probe;
        if (probe == null){
            return arg1;
        }
        Object o;
        try {
            o = probe.enterAggregateToCollection(cls, (AsyncOperationArgs) arg, arg1, arg2, cls2);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            o = arg1;
        }
        return o;
    }

    /**
     * Exit side of aggregateToCollection.
     */
    public static void __ejt_i_exit_aggregateToCollection(Class cls, Object arg) throws Throwable {
        AsyncMongoProbe probe = PM35Callee.probe;
        if (probe != null){
            try {
                probe.exitAggregateToCollection(cls, (AsyncOperationArgs) arg);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Synchronous group enter hook with two forwarded values.
     */
    public static void __ejt_i_enter_group(Class cls, Object arg, Object arg1, Object arg2) throws Throwable {
        MongoProbe probe = PM35Callee.probe;
        if (probe != null){
            try {
                probe.enterGroup(cls, (OperationArgs) arg, arg1, arg2);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Exit side of group.
     */
    public static void __ejt_i_exit_group(Class cls, Object arg) throws Throwable {
        MongoProbe probe = PM35Callee.probe;
        if (probe != null){
            try {
                probe.exitGroup(cls, (OperationArgs) arg);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Forwards a single extra value, like the iterator hooks.
     */
    public static void __ejt_i_enter_retrieve(Class cls, Object arg, Object arg1) throws Throwable {
        MongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.enterRetrieve(cls, (OperationArgs)arg, arg1);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }

    /**
     * Like every exit hook in this class, it passes only the class and the cast state object.
     */
    public static void __ejt_i_exit_retrieve(Class cls, Object arg) throws Throwable {
        MongoProbe probe = PM35Callee.probe;
        if (probe != null) {
            try {
                probe.exitRetrieve(cls, (OperationArgs) arg);
            } catch (Throwable t) {
                PM35Callee.probe.handleThrowable(t);
            }
        }
    }
}
