/*
 * Connects hooks placed in HTTP client code to one HttpClientProbe kept in a static field. Each
 * entry point reads that field once into a local and stops at once when it is null. Otherwise it
 * calls one probe method and sends any Throwable from that call to probe.handleThrowable,
 * including a ClassCastException from casting an argument. Entry points that return a value give
 * back the probe's result. With no probe, or when the probe throws, they give back the argument
 * they were handed, so the instrumented code keeps its own object. Enter, exit and exception hooks
 * of the same name map to matching probe calls, but this class keeps no state between them and
 * enforces no order.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.httpclient.HttpClientProbe;
import com.zendeno.agent.probe.okhttp.OkHttpCallState;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Static entry points called from instrumented HTTP client code. Each one forwards to the
 * installed probe, if any, and reports failures of the probe back to it.
 */
public final class PM21Callee {
    /**
     * Null means no probe is installed and every hook does nothing. Each hook copies it into a
     * local, so the null check and the delegating call see the same instance. The field is not
     * volatile, so this class gives no visibility guarantee for a write made from another thread.
     */
    public static HttpClientProbe probe;

    /**
     * On entry to the disconnect hook, the value is passed to recordResponseCode unchanged. With
     * no probe installed, the hook returns before touching anything.
     */
    public static void __ejt_i_enter_urlDisconnect(final Class clazz, final Object value) throws Throwable {
        HttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return;
        }
        // Catching Throwable means even an Error from the probe does not go straight back into the
        // hooked method. It goes to handleThrowable, and that method decides whether anything
        // propagates.
        try {
            activeProbe.recordResponseCode(clazz, value);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
        }
    }

    /**
     * The exit counterpart passes only the class to resetResponseCode. Any per-call state set by
     * recordResponseCode must therefore be located by the probe itself.
     */
    public static void __ejt_i_exit_urlDisconnect(final Class clazz) throws Throwable {
        HttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return;
        }
        try {
            activeProbe.resetResponseCode(clazz);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
        }
    }

    /**
     * result is what the hooked method returned. It is handed to readRemoteHeader as it is, and
     * this void hook cannot replace it.
     */
    public static void __ejt_i_exit_javaNewRequest(final Object result, final Class clazz, final Object value) throws Throwable {
        HttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return;
        }
        try {
            activeProbe.readRemoteHeader(result, clazz, value);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
        }
    }

    /**
     * Both objects from the hooked site are given to markAsyncSite without casts, so no argument
     * type is checked here.
     */
    public static void __ejt_i_enter_jerseyAsync(final Class clazz, final Object value, final Object other) throws Throwable {
        HttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return;
        }
        try {
            activeProbe.markAsyncSite(clazz, value, other);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
        }
    }

    /**
     * The value returned here is used in place of the hooked method's result. For example, with no
     * probe, result r goes in and r comes out; with a probe, whatever wrapAsyncRunnable returns is
     * used instead.
     */
    public static Object __ejt_i_exit_jerseyAsync(final Object result, final Class clazz, final Class otherClass) throws Throwable {
        HttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return result;
        }
        try {
            return activeProbe.wrapAsyncRunnable(result, clazz, otherClass);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
            // Falling back to the original result keeps the caller working after a probe failure
            // has been reported.
            return result;
        }
    }

    /**
     * thrown is the Throwable raised by the hooked method. It is given to clearAsyncSite, and this
     * hook does not rethrow it.
     */
    public static void __ejt_i_exception_jerseyAsync(final Throwable thrown, final Class clazz) throws Throwable {
        HttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return;
        }
        try {
            activeProbe.clearAsyncSite(thrown, clazz);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
        }
    }

    /**
     * value is cast to HttpURLConnection inside the try. A value of another type becomes a
     * ClassCastException reported through handleThrowable instead of failing the hooked method,
     * while null passes the cast.
     */
    public static void __ejt_i_exception_urlGetInputStream(final Throwable thrown, final Class clazz, final Object value) throws Throwable {
        HttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return;
        }
        try {
            activeProbe.onResponseFailure(thrown, clazz, (HttpURLConnection) value);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
        }
    }

    /**
     * On normal return the same connection cast applies, and onResponseComplete receives it.
     */
    public static void __ejt_i_exit_urlGetInputStream(final Class clazz, final Object value) throws Throwable {
        HttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return;
        }
        try {
            activeProbe.onResponseComplete(clazz, (HttpURLConnection) value);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
        }
    }

    /**
     * The single hook argument goes to onConnectionReuse without a cast.
     */
    public static void __ejt_i_enter_urlFinished(final Class clazz, final Object value) throws Throwable {
        HttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return;
        }
        try {
            activeProbe.onConnectionReuse(clazz, value);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
        }
    }

    /**
     * The returned Callable replaces the one being submitted. With no probe, the same instance is
     * returned; with a probe, wrapCallable's result is used. If wrapCallable throws, the original
     * callable is used.
     */
    public static Callable __ejt_i_patch_jaxSubmit(final Class clazz, final Callable callable) throws Throwable {
        HttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return callable;
        }
        try {
            return activeProbe.wrapCallable(clazz, callable);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
            return callable;
        }
    }

    /**
     * On entry, both arguments reach onBodyReceived uncast.
     */
    public static void __ejt_i_enter_okInitCall(final Class clazz, final Object value, final Object other) throws Throwable {
        HttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return;
        }
        try {
            activeProbe.onBodyReceived(clazz, value, other);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
        }
    }

    /**
     * The exit pairs with the entry above, but onClearRequest receives only the class.
     */
    public static void __ejt_i_exit_okInitCall(final Class clazz) throws Throwable {
        HttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return;
        }
        try {
            activeProbe.onClearRequest(clazz);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
        }
    }

    /**
     * This entry hook, together with its exception and exit counterparts, maps to onBodyWritten,
     * onRequestError and finishTrackedCall. Any link between these calls must be kept by the
     * probe.
     */
    public static void __ejt_i_enter_okNewCall(final Class clazz, final Object value, final Object other) throws Throwable {
        HttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return;
        }
        try {
            activeProbe.onBodyWritten(clazz, value, other);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
        }
    }

    public static void __ejt_i_exception_okNewCall(final Throwable thrown, final Class clazz) throws Throwable {
        HttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return;
        }
        try {
            activeProbe.onRequestError(thrown, clazz);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
        }
    }

    /**
     * The hooked method's result is passed to finishTrackedCall, and this hook does not replace
     * it.
     */
    public static void __ejt_i_exit_okNewCall(final Object result, final Class clazz) throws Throwable {
        HttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return;
        }
        try {
            activeProbe.finishTrackedCall(result, clazz);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
        }
    }

    /**
     * value is cast to OkHttpCallState inside the try. Another type is reported to the probe, and
     * null reaches onAsyncPayloadComplete as null.
     */
    public static void __ejt_i_enter_okCallEnd(final Class clazz, final Object value) throws Throwable {
        HttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return;
        }
        try {
            activeProbe.onAsyncPayloadComplete(clazz, (OkHttpCallState) value);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
        }
    }

    /**
     * The return value replaces extra, the argument the instrumented send goes on to use. With no
     * probe, or if wrapSend throws, extra comes back unchanged and the send runs as if it had no
     * hook.
     */
    public static Object __ejt_i_enter_javaSend(final Class clazz, final Object value, final Object other, final Object extra, final Class otherClass) throws Throwable {
        HttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return extra;
        }
        try {
            return activeProbe.wrapSend(clazz, value, other, extra, otherClass);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
            return extra;
        }
    }

    /**
     * On normal exit the send result goes to finishSend. The exception hook below covers the
     * failing path.
     */
    public static void __ejt_i_exit_javaSend(final Object result, final Class clazz) throws Throwable {
        HttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return;
        }
        try {
            activeProbe.finishSend(result, clazz);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
        }
    }

    /**
     * The Throwable from the failed send is given to finishSendWithError, and this hook does not
     * rethrow it.
     */
    public static void __ejt_i_exception_javaSend(final Throwable thrown, final Class clazz) throws Throwable {
        HttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return;
        }
        try {
            activeProbe.finishSendWithError(thrown, clazz);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
        }
    }

    /**
     * On entry captureRequestBody receives the argument, and the exit hook below clears it again
     * through clearRequestBody.
     */
    public static void __ejt_i_enter_urlRedirect(final Class clazz, final Object value) throws Throwable {
        HttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return;
        }
        try {
            activeProbe.captureRequestBody(clazz, value);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
        }
    }

    public static void __ejt_i_exit_urlRedirect(final Class clazz) throws Throwable {
        HttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return;
        }
        try {
            activeProbe.clearRequestBody(clazz);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
        }
    }

    /**
     * This hook substitutes the argument other, not value. The probe's result replaces other, and
     * other is also the fallback.
     */
    public static Object __ejt_i_enter_okWriteHeaders(final Class clazz, final Object value, final Object other, final Class otherClass) throws Throwable {
        HttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return other;
        }
        try {
            return activeProbe.onCallSiteApply(clazz, value, other, otherClass);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
            return other;
        }
    }

    /**
     * result is cast to a raw List inside the try. appendCallSiteHeader receives that same list
     * object, so any change it makes is seen by the caller of the hooked method. A result that is
     * not a List is reported as a ClassCastException.
     */
    public static void __ejt_i_exit_okHttp2Headers(final Object result, final Class clazz) throws Throwable {
        HttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return;
        }
        try {
            activeProbe.appendCallSiteHeader((List) result, clazz);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
        }
    }

    /**
     * This patch hook has no return value. It only notifies onAsyncPayloadEnd and cannot replace
     * anything.
     */
    public static void __ejt_i_patch_okStreamAllocRelease(final Class clazz, final Object value) throws Throwable {
        HttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return;
        }
        try {
            activeProbe.onAsyncPayloadEnd(clazz, value);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
        }
    }

    /**
     * The same OkHttpCallState cast rule applies as in the call-end hook; here onAsyncPayloadStart
     * receives the state.
     */
    public static void __ejt_i_enter_okCallStart(final Class clazz, final Object value) throws Throwable {
        HttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return;
        }
        try {
            activeProbe.onAsyncPayloadStart(clazz, (OkHttpCallState) value);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
        }
    }

    /**
     * Like the synchronous send hook, this one substitutes extra and falls back to it.
     */
    public static Object __ejt_i_enter_javaSendAsync(final Class clazz, final Object value, final Object other, final Object extra, final Class otherClass) throws Throwable {
        HttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return extra;
        }
        try {
            return activeProbe.wrapSendAsync(clazz, value, other, extra, otherClass);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
            return extra;
        }
    }

    /**
     * The returned object replaces the hooked method's result. For example, on success it is
     * wrapFuture's return; if wrapFuture throws, it is the original result.
     */
    public static Object __ejt_i_exit_javaSendAsync(final Object result, final Class clazz, final Class otherClass) throws Throwable {
        HttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return result;
        }
        try {
            return activeProbe.wrapFuture(result, clazz, otherClass);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
            return result;
        }
    }

    /**
     * When the async send fails, thrown goes to clearRequestOnError.
     */
    public static void __ejt_i_exception_javaSendAsync(final Throwable thrown, final Class clazz) throws Throwable {
        HttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return;
        }
        try {
            activeProbe.clearRequestOnError(thrown, clazz);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
        }
    }

    /**
     * Both casts, to OkHttpCallState and to Exception, happen inside the try. A Throwable that is
     * not an Exception would be reported as a ClassCastException, and a null other passes through
     * as null.
     */
    public static void __ejt_i_enter_okCallFailed(final Class clazz, final Object value, final Object other) throws Throwable {
        HttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return;
        }
        try {
            activeProbe.onAsyncPayloadError(clazz, (OkHttpCallState) value, (Exception) other);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
        }
    }

    /**
     * The entry hook calls onAsyncCallStart, and the matching exit hook calls clearAsyncSiteOnExit
     * with only the class.
     */
    public static void __ejt_i_enter_cxfHandleResponseAsync(final Class clazz, final Object value) throws Throwable {
        HttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return;
        }
        try {
            activeProbe.onAsyncCallStart(clazz, value);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
        }
    }

    public static void __ejt_i_exit_cxfHandleResponseAsync(final Class clazz) throws Throwable {
        HttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return;
        }
        try {
            activeProbe.clearAsyncSiteOnExit(clazz);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
        }
    }

    /**
     * The entry hook calls onConnectionSet, and the matching exit hook calls clearConnection with
     * only the class.
     */
    public static void __ejt_i_enter_urlNewPrevOuter(final Class clazz, final Object value) throws Throwable {
        HttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return;
        }
        try {
            activeProbe.onConnectionSet(clazz, value);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
        }
    }

    public static void __ejt_i_exit_urlNewPrevOuter(final Class clazz) throws Throwable {
        HttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return;
        }
        try {
            activeProbe.clearConnection(clazz);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
        }
    }

    /**
     * other is cast to URL inside the try, and value is passed uncast.
     */
    public static void __ejt_i_enter_urlNew(final Class clazz, final Object value, final Object other) throws Throwable {
        HttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return;
        }
        try {
            activeProbe.onOpenConnection(clazz, value, (URL) other);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
        }
    }

    /**
     * The argument roles differ from the entry hook. Here value is the URL and other the
     * HttpURLConnection, and both are cast inside the try.
     */
    public static void __ejt_i_exception_urlNew(final Throwable thrown, final Class clazz, final Object value, final Object other) throws Throwable {
        HttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return;
        }
        try {
            activeProbe.onConnectFailure(thrown, clazz, (URL) value, (HttpURLConnection) other);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
        }
    }

    /**
     * result is passed to onConnectSuccess with the same URL and connection casts as the exception
     * hook.
     */
    public static void __ejt_i_exit_urlNew(final Object result, final Class clazz, final Object value, final Object other) throws Throwable {
        HttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return;
        }
        try {
            activeProbe.onConnectSuccess(result, clazz, (URL) value, (HttpURLConnection) other);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
        }
    }

    /**
     * All three arguments are forwarded unchanged to addRemoteHeader.
     */
    public static void __ejt_i_enter_javaMultiExchangeInit(final Class clazz, final Object value, final Object other, final Object extra) throws Throwable {
        HttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return;
        }
        try {
            activeProbe.addRemoteHeader(clazz, value, other, extra);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
        }
    }

    /**
     * The exception and exit hooks report to onRequestFailed and onRequestCompleted. Neither one
     * can change the outcome of the hooked method.
     */
    public static void __ejt_i_exception_okGetResponse(final Throwable thrown, final Class clazz) throws Throwable {
        HttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return;
        }
        try {
            activeProbe.onRequestFailed(thrown, clazz);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
        }
    }

    public static void __ejt_i_exit_okGetResponse(final Object result, final Class clazz) throws Throwable {
        HttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return;
        }
        try {
            activeProbe.onRequestCompleted(result, clazz);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
        }
    }

    /**
     * This hook substitutes other; value, extra and otherClass only inform wrapApacheRunnable.
     * other is also returned when no probe is installed or the probe fails.
     */
    public static Object __ejt_i_enter_jerseyAsyncSubmit(final Class clazz, final Object value, final Object other, final Object extra, final Class otherClass) throws Throwable {
        HttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return other;
        }
        try {
            return activeProbe.wrapApacheRunnable(clazz, value, other, extra, otherClass);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
            return other;
        }
    }

    /**
     * The state cast applies to value, while other reaches onAsyncPayloadSet uncast.
     */
    public static void __ejt_i_enter_okCallResponse(final Class clazz, final Object value, final Object other) throws Throwable {
        HttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return;
        }
        try {
            activeProbe.onAsyncPayloadSet(clazz, (OkHttpCallState) value, other);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
        }
    }

    /**
     * value must be an OkHttpCallState for onCallSiteSet. A wrong type is reported through
     * handleThrowable.
     */
    public static void __ejt_i_enter_okHeaderStart(final Class clazz, final Object value) throws Throwable {
        HttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return;
        }
        try {
            activeProbe.onCallSiteSet(clazz, (OkHttpCallState) value);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
        }
    }

    /**
     * value comes back unchanged unless transformResult completes, in which case its result
     * replaces value.
     */
    public static Object __ejt_i_patch_okInit(final Class clazz, final Object value) throws Throwable {
        HttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return value;
        }
        try {
            return activeProbe.transformResult(clazz, value);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
            return value;
        }
    }

    /**
     * The object returned by wrapAsyncObject replaces value, and value is the fallback.
     */
    public static Object __ejt_i_patch_jaxSupplyAsync(final Class clazz, final Object value) throws Throwable {
        HttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return value;
        }
        try {
            return activeProbe.wrapAsyncObject(clazz, value);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
            return value;
        }
    }

    /**
     * The entry hook casts other to URL for onEnterConnect. Its exception and exit hooks below
     * receive the URL as value.
     */
    public static void __ejt_i_enter_urlNewPrev(final Class clazz, final Object value, final Object other) throws Throwable {
        HttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return;
        }
        try {
            activeProbe.onEnterConnect(clazz, value, (URL) other);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
        }
    }

    /**
     * Only thrown and the URL are forwarded on failure.
     */
    public static void __ejt_i_exception_urlNewPrev(final Throwable thrown, final Class clazz, final Object value) throws Throwable {
        HttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return;
        }
        try {
            activeProbe.onLeaveConnectFailure(thrown, clazz, (URL) value);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
        }
    }

    /**
     * On success, onLeaveConnect receives the result together with the URL.
     */
    public static void __ejt_i_exit_urlNewPrev(final Object result, final Class clazz, final Object value) throws Throwable {
        HttpClientProbe activeProbe = probe;
        if (activeProbe == null) {
            return;
        }
        try {
            activeProbe.onLeaveConnect(result, clazz, (URL) value);
        } catch (Throwable throwable) {
            probe.handleThrowable(throwable);
        }
    }
}
