/*
 * Keeps per-thread probe state and connects Java probes to a native thread manager identified by
 * threadManagerPointer. The static lookups first check a thread local, then ask native code, and
 * fall back to a shared placeholder manager whose pointer is 0 when native code has none. Instance
 * methods pass the pointer and a reusable long[] scratch buffer to ProbeHandler.Native calls, then
 * copy the filled buffer into a BasePayloadInfo. Platform managers own the buffer, a cached
 * CallSite and per-type event collections guarded by their own lock. Virtual managers forward the
 * buffer, call site and events to a carrier aggregator set through setCarrierAggregator.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.AsyncSite;
import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeObject;
import com.zendeno.agent.probe.eventdata.FileOpenEvent;
import com.zendeno.agent.probe.events.EventType;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.EventCollection;
import com.zendeno.agent.probe.structures.MethodSignature;
import com.zendeno.agent.probe.structures.ObjectIdMap;
import com.zendeno.agent.util.ThreadIds;
import com.zendeno.agent.util.collect.lookup.Finder;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Contains the per-thread state used by the probes.
 */
public abstract class ZendeNoThreadManager implements ProbeThreadManager {
    /**
     * The id of the call tree that we assign to those asynchronous call sites
     * we don't get a stack trace for.
     */
    public static final int NO_STACK_CALL_TREE_ID = 2147483547;

    /**
     * Thread id reported by a virtual thread manager that has no carrier aggregator.
     */
    private static final long MAIN_VIRTUAL_AGGREGATOR_THREAD_ID = -1;

    /**
     * Flag in the upper 32 bits of the value returned for a deferred async site.
     */
    private static final long FIRST_DEFERRED_MASK = 1L << 32;

    /**
     * Per-thread cache of the resolved manager; its initial value is null, so the first lookup on
     * each thread goes to native code.
     */
    private static ThreadLocal<ZendeNoThreadManager> threadManagerLocal;

    /**
     * Pointer to the native thread manager.
     */
    public final long threadManagerPointer;

    /**
     * Line number hint for the next method entry, cleared by <code>getAndResetLineNumberHint()</code>.
     */
    public short lineNumberHint;

    static {
        // Both factory methods return null, so a thread starts with no cached manager until one of
        // the static lookups stores one.
        threadManagerLocal = ThreadLocalRegistry.getInstance().createThreadLocal(new ThreadLocalUtil.ThreadLocalFactory<ZendeNoThreadManager>() {
            @Override
            public ZendeNoThreadManager create() {
                return null;
            }

            public ZendeNoThreadManager initialValue() {
                return create();
            }
        });
    }

    /**
     * Obtain the thread manager for the current thread. Once fetched from native code,
     * it is kept in thread local storage.
     *
     * @return the thread manager
     */
    public static ZendeNoThreadManager getZendeNoThreadManager() {
        ZendeNoThreadManager threadManager = threadManagerLocal.get();
        // A non-null value here means an earlier call on this thread already resolved and stored a
        // native manager.
        if (threadManager == null) {
            threadManager = Native.getCurrentZendeNoThreadManager(Thread.currentThread());
            if (threadManager != null) {
                // Only a manager returned by native code is cached, so later calls on this thread
                // skip the native lookup.
                threadManagerLocal.set(threadManager);
            }
            else {
                // The placeholder is not stored, so the next call on this thread asks native code
                // again. A thread that native code does not yet know about therefore picks up its
                // real manager once one exists.
                threadManager = Platform.INITIAL_THREAD_MANAGER;
            }
        }
        return threadManager;
    }

    /**
     * Virtual-thread counterpart of the lookup above. Native code returns a raw pointer instead of
     * an object, and 0 means no manager was found. newThreadIfAbsent is passed through as the
     * native tryThreadSwitch flag.
     */
    public static ZendeNoThreadManager getZendeNoVirtualThreadManager(boolean newThreadIfAbsent)
    {
        ZendeNoThreadManager threadManager = threadManagerLocal.get();
        if (threadManager == null)
        {
            Thread currentThread = Thread.currentThread();
            // The aggregator thread id is sent to native code and also passed to create, which
            // ignores it when building a Virtual.
            long aggregatorThreadId = ThreadIds.getAggregatorThreadId(currentThread);
            long aggregatorTMPointer = Native.getCurrentZendeNoVirtualThreadManager(currentThread,
                                                                                      aggregatorThreadId, newThreadIfAbsent);
            if (aggregatorTMPointer != 0)
            {
                // The new Virtual has no carrier aggregator yet, so until setCarrierAggregator is
                // called it hands out fresh buffers and call sites and drops events.
                threadManager = Native.create(true, aggregatorTMPointer, aggregatorThreadId);
                threadManagerLocal.set(threadManager);
            } else {
                // Same rule as the platform lookup: the placeholder is returned but not cached, so
                // a later call can still resolve a real manager.
                threadManager = Virtual.INITIAL_THREAD_MANAGER;
            }
        }
        return threadManager;
    }

    /**
     * A private constructor means only the nested Platform and Virtual classes can extend this
     * class.
     */
    private ZendeNoThreadManager(long threadManagerPointer) {
        this.threadManagerPointer = threadManagerPointer;
    }

    public abstract void setCarrierAggregator(ZendeNoThreadManager carrierAggregator);

    /**
     * Adds an event to this thread manager.
     */
    public abstract void addEvent(EventType collection, FileOpenEvent fileOpenEvent, int creationContext);

    /**
     * Returns a CallSite object that is reused where possible.
     */
    protected abstract CallSite getCachedCallSite();

    /**
     * Returns the thread ID for the thread of this manager.
     */
    protected abstract long getThreadId();

    /**
     * Scratch array of seven longs that the native fill calls write into. The async site methods
     * read slots 0, 1 and 6 after the call.
     */
    protected abstract long[] getPayloadData();

    /**
     * The three parameters are ignored. Native code returns method id 0 when there is no call site
     * to record, and the method then returns null. On a Platform manager the returned object is
     * shared, so a caller must be done with it before the next enterCallSite on the same manager.
     */
    public CallSite enterCallSite(String unused1, String unused2, boolean unused3) {
        int methodId = ProbeHandler.Native.getCallSiteId(threadManagerPointer, true, true, false, false, false);
        if (methodId == 0) {
            return null;
        }

        /*
         * The call site object is cached in the thread manager.
         */
        CallSite callSite = getCachedCallSite();
        // Reinitialising the cached object replaces any values left from the previous use.
        callSite.init(methodId, 0L);
        return callSite;
    }

    public void exitCallSite() {
    }

    public void fillTiming(BasePayloadInfo info) {
        fillTiming(info, false);
    }

    /**
     * The buffer is reused between calls, so copyData must run before any other native fill on
     * this manager overwrites it.
     */
    public void fillTiming(BasePayloadInfo info, boolean asyncFriendly) {
        long[] payloadData = getPayloadData();
        ProbeHandler.Native.fillPayloadInfo0(payloadData, 0, false, threadManagerPointer, asyncFriendly, false);
        info.copyData(payloadData);
    }

    /**
     * Differs from fillTiming in passing dummy as the second native argument and true as the third
     * flag.
     */
    public void fillTimingAndId(BasePayloadInfo info, int dummy) {
        long[] payloadData = getPayloadData();
        ProbeHandler.Native.fillPayloadInfo0(payloadData, dummy, true, threadManagerPointer, false, false);
        info.copyData(payloadData);
    }

    /**
     * Builds a deferred payload without any native call, using the fixed no-stack call tree id.
     * Blocked time holds a System.nanoTime() baseline here, which calculateAsyncTime later
     * converts into elapsed microseconds.
     */
    public void fillAsyncNoStack(BasePayloadInfo info) {
        info.setCallTreeId(NO_STACK_CALL_TREE_ID);
        info.setThreadId(getThreadId());
        info.setTimeStampMicro(Agent.getCounter());
        info.setDeferred();
        info.setBlockedMicro(System.nanoTime());
    }

    /**
     * Same native fill as fillTimingAndId except that the last flag is true. The payload is then
     * marked deferred and stamped with a nanosecond baseline for calculateAsyncTime.
     */
    public void fillAsync(BasePayloadInfo info, int dummy) {
        long[] payloadData = getPayloadData();
        ProbeHandler.Native.fillPayloadInfo0(payloadData, dummy, true, threadManagerPointer, false, true);
        info.copyData(payloadData);
        info.setDeferred();
        info.setBlockedMicro(System.nanoTime());
    }

    /**
     * A null site, or one whose site key is 0, falls back to capturing fresh data. Otherwise the
     * data already stored in the site is reused.
     */
    public void fillAsync(AsyncSite not, BasePayloadInfo info, int dummy) {
        if (not == null || not.getSiteKey() == 0) {
            fillAsync(info, dummy);
        }
        else {
            info.copyData(not);
            info.setDeferred();
            info.setBlockedMicro(System.nanoTime());
        }
    }

    /**
     * Native code returns a long whose lower 32 bits are the method id and whose bit 32 is
     * FIRST_DEFERRED_MASK. Without a stack hint the native call gets no buffer and 0 excluded
     * levels, and the site carries only the method id.
     */
    public AsyncSite createDeferredAsyncSite(boolean wantCallerId, boolean wantStackHint, int excludeAgentStackLevels) {
        long[] payloadData = getPayloadData();
        if (wantStackHint) {
            long methodIdWithFlag = ProbeHandler.Native.getDeferredAsyncSite0(payloadData, wantCallerId,
                                                                              excludeAgentStackLevels, threadManagerPointer);
            // For example, 0x1_0000_0005 gives methodId 5, and because bit 32 is set an
            // AsyncSite.Deferred is built.
            int methodId = (int)methodIdWithFlag;   // Truncate to lower 32 bits.
            long blockedMicro = payloadData[1];

            // A site is dropped only when both the method id and the blocked value are 0. A zero
            // id with a non-zero blocked value still yields a site.
            if (methodId == 0 && blockedMicro == 0) {
                return null;
            }
            //noinspection ConstantConditions
            if ((methodIdWithFlag & FIRST_DEFERRED_MASK) != 0) {
                // payloadData[0] is narrowed to an int, and payloadData[6] is passed as the last
                // site value.
                return new AsyncSite.Deferred(methodId, (int)payloadData[0],
                                                     blockedMicro, payloadData[6]);
            }
            return new AsyncSite(methodId, (int)payloadData[0], blockedMicro,
                                               payloadData[6]);
        }

        long methodIdWithFlag = ProbeHandler.Native.getDeferredAsyncSite0(null, wantCallerId, 0, threadManagerPointer);
        int methodId = (int)methodIdWithFlag;
        if (methodId == 0) {
            return null;
        }
        //noinspection ConstantConditions
        if ((methodIdWithFlag & FIRST_DEFERRED_MASK) != 0) {
            return new AsyncSite.Deferred(methodId, 0, 0, 0);
        }
        return new AsyncSite(methodId, 0, 0, 0);
    }

    /**
     * Same shape as createDeferredAsyncSite, but the native call returns a plain int with no flag
     * bit, so a Deferred site is never created here.
     */
    public AsyncSite createAsyncSite(boolean wantCallerId, boolean wantStackHint, int excludeAgentStackLevels) {
        if (wantStackHint) {
            long[] payloadData = getPayloadData();
            int methodId = ProbeHandler.Native.getAsyncSite0(payloadData, wantCallerId, excludeAgentStackLevels, threadManagerPointer);
            long blockedMicro = payloadData[1];

            if (methodId == 0 && blockedMicro == 0) {
                return null;
            }
            return new AsyncSite(methodId, (int)payloadData[0], blockedMicro,
                                               payloadData[6]);
        }
        int methodId = ProbeHandler.Native.getAsyncSite0(null, wantCallerId, 0, threadManagerPointer);
        if (methodId == 0) {
            return null;
        }

        return new AsyncSite(methodId, 0, 0, 0);
    }

    public static void restartAsyncTime(BasePayloadInfo info) {
        // Resets the nanosecond baseline that calculateAsyncTime measures from.
        info.setBlockedMicro(System.nanoTime());
    }

    public static void calculateAsyncTime(BasePayloadInfo info) {

        /*
         * The elapsed time since the blocked baseline is added to the waiting time in microseconds.
         */
        info.setWaitingMicro((System.nanoTime() - info.getBlockedMicro()) / 1000 + info.getWaitingMicro());

        // Clearing these fields stops a second call from adding the same interval again. The
        // waiting time accumulates while the other three fields start over from 0.
        info.setBlockedMicro(0);
        info.setRunnableMicro(0);
        info.setNetioMicro(0);
    }

    /**
     * Resolves the id through ProbeHandler and always enters with callReturnValue true. The id is
     * returned so the caller can pass it to the matching exit method.
     */
    public long enterInterceptionMethod(String methodName, int interceptionPointType, boolean unbalancedMethod) {
        long interceptionMethodId = ProbeHandler.getInterceptionMethodId(methodName, interceptionPointType);
        enterSpecialMethod(interceptionMethodId, interceptionPointType, true, unbalancedMethod);
        return interceptionMethodId;
    }

    /**
     * Variant in which the caller chooses the <code>callReturnValue</code> flag.
     */
    public long enterInterceptionMethod(
        String methodName,
        int interceptionPointType,
        boolean unbalanced,
        boolean callReturnValue) {

        long interceptionMethodId = ProbeHandler.getInterceptionMethodId(methodName, interceptionPointType);
        enterSpecialMethod(interceptionMethodId, interceptionPointType, callReturnValue, unbalanced);
        return interceptionMethodId;
    }

    public long enterInterceptionMethod(
        int setterIndex,
        String methodName,
        int interceptionPointType,
        boolean unbalanced) {

        // Resolves the id from a setter index through getLocalCallSiteMethodId, unlike the other
        // overloads.
        long interceptionMethodId = ProbeHandler.getLocalCallSiteMethodId(setterIndex, methodName, interceptionPointType);
        enterSpecialMethod(interceptionMethodId, interceptionPointType, true, unbalanced);
        return interceptionMethodId;
    }

    private static boolean isTrackingType(int type) {
        // Interception point types 3 through 11, both ends included, count as tracking types.
        return type >= 3 && type <= 11;
    }

    public void enterSpecialMethod(
        long interceptionMethodId,
        int interceptionPointType,
        boolean callReturnValue,
        boolean unbalanced) {

        // An id of 0 means no interception id was resolved. In that case nothing reaches native
        // code and any pending line number hint is kept.
        if (interceptionMethodId != 0) {

            /*
             * Discard any pending line number hint for tracking types.
             */
            if (isTrackingType(interceptionPointType)) {
                // The returned value is thrown away, so the hint cannot apply to a later method
                // entry.
                getAndResetLineNumberHint();
            }
            ProbeHandler.Native.enterInterceptionMethod0(interceptionMethodId, interceptionPointType, threadManagerPointer, callReturnValue, unbalanced);
        }
    }

    /**
     * Payload variant of enterSpecialMethod. For a non-zero id, native code fills the shared
     * buffer, which is then copied into info.
     */
    public void enterPayloadSpecialMethod(long methodId, int type, BasePayloadInfo info) {
        if (methodId != 0) {
            long[] payloadData = getPayloadData();
            ProbeHandler.Native.enterPayloadInterceptionMethod0(methodId, type, threadManagerPointer, payloadData);
            info.copyData(payloadData);
        }
    }

    public long enterInterceptionMethod(MethodSignature sigAccess, int interceptionPointType, boolean unbalancedMethod) {
        return enterInterceptionMethod(sigAccess.getSignature(), interceptionPointType, unbalancedMethod);
    }

    /**
     * The fourth argument is passed to enterSpecialMethod as its callReturnValue flag.
     */
    public long enterInterceptionMethod(
        MethodSignature sigAccess,
        int interceptionPointType,
        boolean unbalancedMethod,
        boolean rawExceptionDummy) {

        long interceptionMethodId = ProbeHandler.getInterceptionMethodId(sigAccess.getSignature(), interceptionPointType);
        enterSpecialMethod(interceptionMethodId, interceptionPointType, rawExceptionDummy, unbalancedMethod);
        return interceptionMethodId;
    }

    public void exitPayloadInterceptionMethod(long interceptionMethodId, BasePayloadInfo info)
    {
        // Long.MAX_VALUE means no native exit is made, and info keeps its current values.
        if (interceptionMethodId != Long.MAX_VALUE) {
            long[] payloadData = getPayloadData();
            ProbeHandler.Native.exitPayloadInterceptionMethod0(interceptionMethodId, threadManagerPointer, payloadData);
            // calcDifference receives the buffer filled at exit so it can work out values relative
            // to the data copied in at entry.
            info.calcDifference(payloadData);
        }
    }

    /**
     * @return <code>true</code> iff the given object is not <code>null</code>, else <code>false</code>.
     */
    public boolean exitInterceptionMethod(long interceptionMethodId, Object loopDummy) {
        // The return value depends only on loopDummy, whether or not the native exit ran.
        if (interceptionMethodId != Long.MAX_VALUE) {
            ProbeHandler.Native.exitInterceptionMethod0(interceptionMethodId, threadManagerPointer);
        }

        return loopDummy != null;
    }

    /**
     * @return <code>true</code> iff the given object is not <code>null</code>, else <code>false</code>.
     */
    public boolean exitInterceptionMethod(long setterIndex, Object loopDummy, boolean reciprocal) {
        if (setterIndex != Long.MAX_VALUE) {
            // Uses the separate native exit that also takes the reciprocal flag.
            ProbeHandler.Native.exitInterceptionMethod1(setterIndex, threadManagerPointer, reciprocal);
        }

        return loopDummy != null;
    }

    /**
     * Read-and-clear, so each stored hint is handed out once and later calls return 0 until the
     * field is set again.
     */
    public short getAndResetLineNumberHint() {
        short temp = lineNumberHint;
        lineNumberHint = 0;
        return temp;
    }

    /**
     * Thread manager for a platform thread. Collects events per event type.
     */
    public static final class Platform extends ZendeNoThreadManager {
        /**
         * Placeholder whose pointer and thread id are 0. It is returned to every platform thread
         * that native code does not know about.
         */
        private static final Platform INITIAL_THREAD_MANAGER = new Platform(0, 0);

        private final long threadId;

        /**
         * Event collections of this thread, keyed by event type.
         */
        private Map<EventType, EventCollection> eventCollections;
        /**
         * Allocated on first use and then reused for every native fill on this manager.
         */
        private long[] payloadData;

        /**
         * The cached CallSite returned by <code>getCachedCallSite()</code>
         */
        private CallSite cachedCallSite;

        public Platform(long tmPointer, long aggregatorThreadId) {
            super(tmPointer);
            this.threadId = aggregatorThreadId;
        }

        public long getCarrierAggregatorThreadId() {
            return threadId;
        }

        @Override
        protected long getThreadId() {
            return threadId;
        }

        @Override
        protected CallSite getCachedCallSite() {
            // Created once per manager and reused, which is why enterCallSite calls init each
            // time.
            CallSite callSite = cachedCallSite;
            if (callSite == null) {
                callSite = new CallSite();
                cachedCallSite = callSite;
            }
            return callSite;

        }

        @Override
        protected long[] getPayloadData() {
            // Seven slots, matching the highest index of 6 that the async site methods read.
            if (payloadData == null) {
                payloadData = new long[7];
            }
            return payloadData;
        }

        @Override
        public void setCarrierAggregator(ZendeNoThreadManager carrierAggregator) {
        }

        /**
         * Detaches the collection for the given type and hands it to the caller, returning null if
         * the type has none. The lock keeps this from interleaving with addEvent.
         */
        public EventCollection removeEvents(EventType collection) {
            EventCollection result = null;
            synchronized (this) {
                if (eventCollections != null && !eventCollections.isEmpty()) {
                    result = eventCollections.remove(collection);
                }
            }
            return result;
        }

        /**
         * Same removal as removeEvents without the empty-map check. Both return null when nothing
         * is stored for the type.
         */
        public EventCollection getAndResetEvents(EventType collection) {
            synchronized (this) {
                if (eventCollections != null) {
                    return eventCollections.remove(collection);
                }
                return null;
            }
        }

        /**
         * Writes one type's events while holding the lock, so addEvent cannot change the
         * collection during the write. Returns what writeEvents returns, or 0 when the type has no
         * collection.
         */
        public long writeEventObjects (
            EventType eventList,
            ObjectIdMap idMap,
            byte[] encodeBuf,
            EventType.Handler handler,
            DataOutputStream out,
            Finder<ProbeObject> finder) throws IOException {
            synchronized (this) {
                if (eventCollections != null) {
                    EventCollection collection = eventCollections.get(eventList);
                    if (collection != null) {
                        return eventList.writeEvents(collection, idMap, encodeBuf, handler, out, finder);
                    }
                }
            }
            return 0;
        }

        /**
         * Clears every type's collection but keeps the map for reuse.
         */
        public void resetEvents() {
            synchronized (this) {
                if (eventCollections != null) {
                    eventCollections.clear();
                }
            }
        }

        /**
         * Creates the map and each per-type collection on first use. creationContext only matters
         * when that type's collection is first created and is ignored after that.
         */
        @Override
        public void addEvent(EventType collection, FileOpenEvent fileOpenEvent, int creationContext) {
            synchronized (this) {
                if (eventCollections == null) {
                    eventCollections = new HashMap<>();
                }
                EventCollection collection_ = eventCollections.get(collection);
                if (collection_ == null) {
                    collection_ = new EventCollection(creationContext);
                    eventCollections.put(collection, collection_);
                }
                collection_.add(fileOpenEvent);
            }
        }

    }

    /**
     * A thread manager for a virtual thread. This manager does not collect data directly.
     * However, data is forwarded to its carrier aggregator.
     */
    public static final class Virtual extends ZendeNoThreadManager {
        /**
         * Placeholder whose pointer is 0 and which has no aggregator, so it drops events and hands
         * out fresh buffers.
         */
        private static final Virtual INITIAL_THREAD_MANAGER = new Virtual(0);

        private ZendeNoThreadManager  carrierAggregator;

        public Virtual(long tmPointer) {
            super(tmPointer);
        }

        @Override
        protected long getThreadId() {
            return MAIN_VIRTUAL_AGGREGATOR_THREAD_ID;
        }

        @Override
        protected long[] getPayloadData() {
            // With no aggregator, each call gets a new array, so fills from one call are not kept
            // for the next.
            return carrierAggregator != null ? carrierAggregator.getPayloadData() : new long[7];
        }

        public long getCarrierAggregatorThreadId() {
            // Reports the aggregator's thread id, or -1 when no aggregator is set.
            return carrierAggregator != null ?  carrierAggregator.getThreadId() : MAIN_VIRTUAL_AGGREGATOR_THREAD_ID;
        }

        @Override
        protected CallSite getCachedCallSite() {
            // With no aggregator, each call gets a new CallSite instead of a cached one.
            return carrierAggregator != null ? carrierAggregator.getCachedCallSite() : new CallSite();
        }

        @Override
        public void setCarrierAggregator(ZendeNoThreadManager carrierAggregator) {
            this.carrierAggregator = carrierAggregator;
        }

        @Override
        public void addEvent(EventType collection, FileOpenEvent fileOpenEvent, int creationContext) {
            // Events arriving before an aggregator is set are dropped.
            if (carrierAggregator != null) {
                carrierAggregator.addEvent(collection, fileOpenEvent, creationContext);
            }
        }
    }

    static class Native {

        /*
         * Registers the native methods of this class.
         */
        static {
            // A failure while registering is printed rather than thrown, so class initialization
            // still finishes.
            try {
                NativeAgentMethods.register(Native.class, 30);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        /**
         * Returns the thread manager of the given thread, or <code>null</code> if there is none.
         */
        static native ZendeNoThreadManager getCurrentZendeNoThreadManager(Thread thread);

        static native long getCurrentZendeNoVirtualThreadManager(Thread requester, long aggregatorThreadId, boolean tryThreadSwitch);

        /**
         * Builds the Java wrapper for a native pointer. aggregatorThreadId is stored only by
         * Platform, and Virtual ignores it.
         */
        public static ZendeNoThreadManager create(boolean virtual,
                                                    long tmPointer,
                                                    long aggregatorThreadId) {
            ZendeNoThreadManager result;

            if (virtual) {
                result = new Virtual(tmPointer);
            } else {
                result = new Platform(tmPointer, aggregatorThreadId);
            }
            return result;
        }
    }
}
