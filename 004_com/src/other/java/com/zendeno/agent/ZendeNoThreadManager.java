/*
 * Holds per-thread probe state: a thread id, a line number hint, a reusable long[7] buffer and
 * event collections keyed by probe context. Native ProbeHandler calls fill the buffer with timing
 * data, which is then passed into a BasePayloadInfo. getZendeNoThreadManager finds the current
 * thread's instance through a ThreadLocal, then a native lookup, and finally falls back to a
 * shared instance with thread id 0. The enter and exit methods forward method ids and the thread
 * id to native ProbeHandler calls. Access to event collections is synchronized on the instance,
 * while the buffer and the cached call site are reused without locking.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.AsyncCallSite;
import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.ProbeEvent2;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.events.RequestEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.EventCollection;
import com.zendeno.agent.probe.structures.EventWriteContext;
import com.zendeno.agent.probe.structures.TracingHeader;
import com.zendeno.agent.util.collection.idmap.IdMap;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Per-thread manager for probe payload data and collected events.
 */
public class ZendeNoThreadManager implements ProbeThreadManager {

    /**
     * Fallback for threads with no native manager. It is shared by all such threads and never
     * stored in the ThreadLocal, so the native lookup is tried again on each later call.
     */
    private static final ZendeNoThreadManager INITIAL_THREAD_MANAGER = new ZendeNoThreadManager(0);

    public static final int NO_STACK_CALL_TREE_ID = 0x7FFFFF9B;

    /**
     * Caches only managers returned by the native lookup.
     */
    private static ThreadLocal<ZendeNoThreadManager> threadManagerLocal = new ThreadLocal<ZendeNoThreadManager>();

    /**
     * One CallSite reused by every enterCallSite call, so the next call overwrites a CallSite
     * returned earlier.
     */
    private final CallSite cachedCallSite = new CallSite();
    public long threadId;
    public short lineNumberHint;

    /**
     * Allocated on first use; createAsyncSite reads indexes 0, 1 and 6 after getAsyncSite0 fills
     * it.
     */
    private long[] payloadData;
    /**
     * Created in addEvent under the instance lock and stays null until the first event arrives.
     */
    private Map<ProbeContext2, EventCollection> eventCollections;

    private static native ZendeNoThreadManager getCurrentZendeNoThreadManager(Thread thread);

    private ZendeNoThreadManager(long threadId) {
        this.threadId = threadId;
    }

    public static ZendeNoThreadManager create(long threadId) {
        return new ZendeNoThreadManager(threadId);
    }

    public static ZendeNoThreadManager getZendeNoThreadManager() {
        ZendeNoThreadManager threadManager = threadManagerLocal.get();
        if (threadManager == null) {
            threadManager = getCurrentZendeNoThreadManager(Thread.currentThread());
            if (threadManager != null) {
                threadManagerLocal.set(threadManager);
            } else {
                threadManager = INITIAL_THREAD_MANAGER;
            }
        }
        return threadManager;
    }

    @Override
    public CallSite enterCallSite(String httpHeaderValue, String messagingPropertyValue, boolean forceTracing) {
        // A call site id of 0 from ProbeHandler means there is no call site, and null is returned.
        int callSiteId = ProbeHandler.getCallSiteId(threadId, true, true, false, false, false);
        if (callSiteId == 0) {
            return null;
        }

        cachedCallSite.init(callSiteId, 0);
        return cachedCallSite;
    }

    @Override
    public void exitCallSite() {
    }

    @Override
    public void fillTiming(BasePayloadInfo payloadInfo)
    {
        fillTiming(payloadInfo, false);
    }

    /**
     * The native call fills the shared buffer, and payloadInfo.copyData takes it before the next
     * fill reuses the buffer.
     */
    @Override
    public void fillTiming(BasePayloadInfo payloadInfo, boolean ingnoreExceptionTracing)
    {
        final long[] data = getPayloadData();
        ProbeHandler.fillPayloadInfo0(data, 0, false, threadId, ingnoreExceptionTracing, false);
        payloadInfo.copyData(data);
    }

    @Override
    public void fillTimingAndId(BasePayloadInfo payloadInfo, int id)
    {
        final long[] data = getPayloadData();
        ProbeHandler.fillPayloadInfo0(data, id, true, threadId, false, false);
        payloadInfo.copyData(data);
    }

    /**
     * Fills payloadInfo without a native call, using NO_STACK_CALL_TREE_ID, this thread id and the
     * current counter. The blocked field then gets System.nanoTime as the start stamp that
     * calculateAsyncTime measures from.
     */
    @Override
    public void fillAsyncNoStack(BasePayloadInfo payloadInfo) {
        payloadInfo.setCallTreeId(NO_STACK_CALL_TREE_ID);
        payloadInfo.setThreadManagerId(threadId);
        payloadInfo.setTimeStampMicro(Agent.getCounter());
        payloadInfo.setDeferred();
        payloadInfo.setBlockedMicro(System.nanoTime());
    }

    @Override
    public void fillAsync(BasePayloadInfo payloadInfo, int id)
    {
        final long[] data = getPayloadData();
        ProbeHandler.fillPayloadInfo0(data, id, true, threadId, false, true);
        payloadInfo.copyData(data);
        payloadInfo.setDeferred();
        payloadInfo.setBlockedMicro(System.nanoTime());
    }

    @Override
    public void fillAsync(AsyncCallSite asyncCallSite, BasePayloadInfo payloadInfo, int id) {
        // A missing call site, or one with blocked time 0 such as createAsyncSite builds for
        // consumer sites, falls back to a fresh native fill.
        if (asyncCallSite == null || asyncCallSite.getBlockedMicro() == 0) {
            fillAsync(payloadInfo, id);
            return;
        }

        payloadInfo.copyData(asyncCallSite);
        payloadInfo.setDeferred();
        payloadInfo.setBlockedMicro(System.nanoTime());
    }

    @Override
    public AsyncCallSite createAsyncSite(boolean noStack, boolean isProducerSite, int id)
    {
        // For producer sites, data[0] and data[6] go into the call site and data[1] is its blocked
        // time, and null is returned only when both the event id and data[1] are 0. Consumer sites
        // pass no buffer and need a non-zero event id.
        if (isProducerSite) {
            final long[] data = getPayloadData();
            int eventId = ProbeHandler.getAsyncSite0(data, noStack, id, threadId);
            long blockedMicro = data[1];
            if (eventId == 0 && (blockedMicro == 0)) {
                return null;
            }
            return new AsyncCallSite(eventId, (int)data[0], blockedMicro, data[6]);
        }
        int eventId = ProbeHandler.getAsyncSite0(null, noStack, 0, threadId);
        if (eventId == 0) {
            return null;
        }
        return new AsyncCallSite(eventId, 0, 0L, 0);
    }

    public static void restartAsyncTime(BasePayloadInfo payloadInfo)
    {
        payloadInfo.setBlockedMicro(System.nanoTime());
    }

    /**
     * Adds the time since the blocked stamp to the waiting total and zeroes the other counters, so
     * the blocked field must hold a nanoTime stamp. Example: blocked at 5,000,000 ns, now
     * 7,500,000 ns and waiting 100 give 2,500,000 / 1000 + 100 = 2,600 microseconds.
     */
    public static void calculateAsyncTime(BasePayloadInfo payloadInfo)
    {
        //Convert nanoseconds to microseconds
        payloadInfo.setWaitingMicro((System.nanoTime() - payloadInfo.getBlockedMicro()) / 1000 + payloadInfo.getWaitingMicro());
        payloadInfo.setBlockedMicro(0);
        payloadInfo.setRunnableMicro(0);
        payloadInfo.setNetioMicro(0);
    }

    private long[] getPayloadData() {
        if (payloadData == null) {
            payloadData = new long[7];
        }
        return payloadData;
    }


    public long enterInterceptionMethod(String methodName, int type, boolean enterAsync) {
        long id = ProbeHandler.getInterceptionMethodId(methodName, type);
        enterSpecialMethod(id, type, true, enterAsync);
        return id;
    }

    public long enterInterceptionMethod(int callSiteId, String methodName, int type, boolean enterAsync) {
        long id = ProbeHandler.getLocalCallSiteMethodId(callSiteId, methodName, type);
        enterSpecialMethod(id, type, true, enterAsync);
        return id;
    }

    /**
     * Types 3 through 10 inclusive count as tracking types.
     */
    private static boolean isTrackingType(int type) {
        return (type >= 3 && type <= 10);
    }

    /**
     * An id of 0 enters nothing. For tracking types the pending line number hint is consumed, so a
     * later getAndResetLineNumberHint returns 0.
     */
    public void enterSpecialMethod(long id, int type, boolean ingnoreExceptionTracing, boolean enterAsync) {
        if (id != 0) {
            // don't report line numbers for method tracking
            if(isTrackingType(type)) {
                getAndResetLineNumberHint();
            }
            ProbeHandler.enterInterceptionMethod0(id, type, threadId, ingnoreExceptionTracing, enterAsync);
        }
    }

    /**
     * Same id 0 rule as enterSpecialMethod; the native call fills the buffer, which is then passed
     * to payloadInfo.
     */
    public void enterPayloadSpecialMethod(long methodId, int type, BasePayloadInfo payloadInfo) {
        if (methodId != 0) {
            final long[] data = getPayloadData();

            ProbeHandler.enterPayloadInterceptionMethod0(methodId, type, threadId, data);
            payloadInfo.copyData(data);
        }
    }

    public long enterInterceptionMethod(TracingHeader tracingHeader, int type, boolean enterAsync) {
        return enterInterceptionMethod(tracingHeader.getMethodName(), type, enterAsync);
    }

    /**
     * An id of Long.MAX_VALUE skips the native exit. Otherwise the buffer is filled and
     * payloadInfo computes its differences against it.
     */
    public void exitPayloadInterceptionMethod(long id, BasePayloadInfo payloadInfo) {
        if (id != Long.MAX_VALUE) {
            final long[] data = getPayloadData();

            ProbeHandler.exitPayloadInterceptionMethod0(id, threadId, data);
            payloadInfo.calcDifference(data);
        }
    }

    /**
     * Returns whether returnValue is non-null, whatever the id.
     */
    public boolean exitInterceptionMethod(long id, Object returnValue) {
        if (id != Long.MAX_VALUE) {
            ProbeHandler.exitInterceptionMethod0(id, threadId);
        }
        return (returnValue != null);
    }

    /**
     * Events are grouped per probe context, and fixedCapacity only applies when the collection for
     * ctx is first created.
     */
    public void addEvent(ProbeContext2 ctx, RequestEvent event, int fixedCapacity) {
        synchronized (this) {
            if (eventCollections == null) {
                eventCollections = new HashMap<ProbeContext2, EventCollection>();
            }
            EventCollection eventCollection = eventCollections.get(ctx);
            if (eventCollection == null) {
                eventCollection = new EventCollection(fixedCapacity);
                eventCollections.put(ctx, eventCollection);
            }
            eventCollection.add(event);
        }
    }

    /**
     * Returns null when ctx has no collection; the isEmpty check only saves a lookup.
     */
    public EventCollection removeEvents(ProbeContext2 ctx) {
        EventCollection old = null;
        synchronized (this) {
            if (eventCollections != null && !eventCollections.isEmpty()) {
                old = eventCollections.remove(ctx);
            }
        }
        return old;
    }

    public EventCollection getAndResetEvents(ProbeContext2 ctx) {
        synchronized (this) {
            if (eventCollections != null) {
                return eventCollections.remove(ctx);
            }
            return null;
        }
    }

    /**
     * Holds the instance lock while writing, so addEvent cannot change the collection mid-write.
     * Returns 0 when ctx has no collection, and the collection stays in the map after writing.
     */
    public long writeEventObjects(ProbeContext2 ctx, EventWriteContext eventWriteContext, byte[] tmpSpace, ProbeContext2.ProbeEventWriter eventWriter, DataOutputStream dataOutputStream, IdMap<ProbeEvent2> idToNodeMap) throws IOException {
        synchronized (this) {
            if (eventCollections != null) {
                EventCollection eventCollection = eventCollections.get(ctx);
                if (eventCollection != null) {
                    return ctx.writeEvents(eventCollection, eventWriteContext, tmpSpace, eventWriter, dataOutputStream, idToNodeMap);
                }
            }
        }
        return 0;
    }

    /**
     * Empties every context's collection but keeps the map itself.
     */
    public void resetEvents() {
        synchronized (this) {
            if (eventCollections != null) {
                eventCollections.clear();
            }
        }
    }

    /**
     * Reads and zeroes the hint, so each value set is returned at most once.
     */
    public short getAndResetLineNumberHint() {
        short result = lineNumberHint;
        lineNumberHint = 0;
        return result;
    }
}
