/*
 * Connects hooks placed in HTTP client code to one ApacheHttpClientProbe kept in a static field,
 * in the same way as the other callee class. Most hooks cast a context argument to
 * ApacheHookAccessor inside the try, so a mismatch reaches handleThrowable. Substituting hooks
 * return the probe's result, and otherwise return the argument they replace, which is value in all
 * of them but the execute entry hook. Synchronous execute is split into entry, exit and exception
 * hooks, while release and failure hooks pass only a payload object to the probe.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.http.ApacheHookAccessor;
import com.zendeno.agent.probe.http.ApacheHttpClientProbe;

/**
 * Static entry points called from instrumented Apache HTTP client code. Each one forwards to the
 * installed probe, if any, and reports failures of the probe back to it.
 */
public final class PM23Callee {
    /**
     * Null disables every hook, and each hook reads the field once into a local. The field is not
     * volatile.
     */
    public static ApacheHttpClientProbe probe;

    /**
     * The context is cast to ApacheHookAccessor inside the try, so a mismatched context is
     * reported to the probe. value is the substituted argument and the fallback.
     */
    public static Object __ejt_i_enter_exchangeProduceRequest(final Class clazz, final Object context, final Object value, final Object other, final Class otherClass) throws Throwable {
        ApacheHttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return value;
        }
        try {
            // Argument order is swapped here: other comes before value in the probe call.
            return activeProbe.transferPayloadToTarget((ApacheHookAccessor) context, other, value);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
            return value;
        }
    }

    /**
     * Only value reaches releaseTrackedCall, and clazz is not used.
     */
    public static void __ejt_i_enter_release(final Class clazz, final Object value) throws Throwable {
        ApacheHttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return;
        }
        try {
            activeProbe.releaseTrackedCall(value);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
        }
    }

    public static void __ejt_i_enter_consumeResponse(final Class clazz, final Object context, final Object value, final Object other, final Object extra) throws Throwable {
        ApacheHttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return;
        }
        try {
            // extra comes before value in the probe call, and other is not forwarded at all.
            activeProbe.completePayload((ApacheHookAccessor) context, extra, value);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
        }
    }

    /**
     * other and otherClass are not forwarded. The accessor and value alone decide the wrapper that
     * replaces value.
     */
    public static Object __ejt_i_enter_asyncExecuteExchange(final Class clazz, final Object context, final Object value, final Object other, final Class otherClass) throws Throwable {
        ApacheHttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return value;
        }
        try {
            return activeProbe.wrapAsyncRequest((ApacheHookAccessor) context, value);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
            return value;
        }
    }

    public static Object __ejt_i_enter_channelSendRequest(final Class clazz, final Object context, final Object value, final Object other, final Class otherClass) throws Throwable {
        ApacheHttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return value;
        }
        try {
            // As in the request-producing hook, other comes before value in the probe call, and
            // the returned object replaces value.
            return activeProbe.continueAsyncExecute((ApacheHookAccessor) context, other, value);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
            return value;
        }
    }

    /**
     * The returned Runnable replaces the original. With no probe, or on failure, the same instance
     * is returned.
     */
    public static Runnable __ejt_i_patch_fluent(final Class clazz, final Runnable runnable) throws Throwable {
        ApacheHttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return runnable;
        }
        try {
            return activeProbe.wrapRunnable(runnable);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
            return runnable;
        }
    }

    public static Object __ejt_i_enter_asyncExecuteConsumer(final Class clazz, final Object context, final Object value, final Object other, final Class otherClass) throws Throwable {
        ApacheHttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return value;
        }
        try {
            return activeProbe.wrapAsyncConsumer((ApacheHookAccessor) context, value);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
            return value;
        }
    }

    public static void __ejt_i_enter_failed(final Class clazz, final Object value, final Object other) throws Throwable {
        ApacheHttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return;
        }
        try {
            // other is cast to Exception inside the try. A non-Exception Throwable would be
            // reported as a ClassCastException, and null passes as null.
            activeProbe.failPayload(value, (Exception) other);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
        }
    }

    /**
     * extra and otherClass are accepted but not used, and only value is wrapped.
     */
    public static Object __ejt_i_enter_asyncExecuteProducer(final Class clazz, final Object context, final Object value, final Object other, final Object extra, final Class otherClass) throws Throwable {
        ApacheHttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return value;
        }
        try {
            return activeProbe.wrapAsyncProducer((ApacheHookAccessor) context, value);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
            return value;
        }
    }

    /**
     * On normal return, finishSyncCall receives the result and the accessor. On the failing path,
     * failSyncCall below receives only thrown, and context is not cast there.
     */
    public static void __ejt_i_exit_execute(final Object result, final Class clazz, final Object context) throws Throwable {
        ApacheHttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return;
        }
        try {
            activeProbe.finishSyncCall(result, (ApacheHookAccessor) context);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
        }
    }

    public static void __ejt_i_exception_execute(final Throwable thrown, final Class clazz, final Object context) throws Throwable {
        ApacheHttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return;
        }
        try {
            activeProbe.failSyncCall(thrown);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
        }
    }

    /**
     * Unlike the other substituting hooks in this class, the argument replaced and used as the
     * fallback is other, not value. value is only passed to startSyncCall.
     */
    public static Object __ejt_i_enter_execute(final Class clazz, final Object context, final Object value, final Object other, final Object extra, final Class otherClass) throws Throwable {
        ApacheHttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return other;
        }
        try {
            return activeProbe.startSyncCall((ApacheHookAccessor) context, value, other);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
            return other;
        }
    }

    public static Object __ejt_i_enter_internalExecuteExchange(final Class clazz, final Object context, final Object value, final Object other, final Class otherClass) throws Throwable {
        ApacheHttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return value;
        }
        try {
            // The arguments keep their order here, value then other, unlike the transfer hooks.
            return activeProbe.rebindPayloadTarget((ApacheHookAccessor) context, value, other);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
            return value;
        }
    }

    /**
     * Only value reaches releasePayloadBinding.
     */
    public static void __ejt_i_enter_releaseResources(final Class clazz, final Object value) throws Throwable {
        ApacheHttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return;
        }
        try {
            activeProbe.releasePayloadBinding(value);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
        }
    }

    public static Object __ejt_i_enter_producerSendRequest(final Class clazz, final Object context, final Object value, final Object other, final Class otherClass) throws Throwable {
        ApacheHttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return value;
        }
        try {
            // This mirrors the request-producing hook: other comes before value, and value is
            // replaced or returned as the fallback.
            return activeProbe.transferPayloadFromSource((ApacheHookAccessor) context, other, value);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
            return value;
        }
    }
}
