/*
 * Per-thread state used by the probes. It holds the thread id handed to native calls, a pending
 * line-number hint, a fixed-size stack of active request (interception id, type) pairs with a
 * snapshot of it, a reusable buffer for native payload timing, and per-recorder event collections.
 * Instances come from native code via getZendeNoThreadManager and are cached in a ThreadLocal,
 * while threads without one share a fallback whose id is 0. The enter and exit methods pair a
 * native call with a push or pop of the request stack, and the fill methods have native code write
 * timing for the current stack into a BasePayloadInfo. Request-stack methods except getRequests,
 * and all event methods, synchronize on the instance.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.events.ProbeEvent;
import com.zendeno.agent.probe.tracking.PayloadRecorder;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.CallSiteKey;
import com.zendeno.agent.probe.structures.EventCollection;
import com.zendeno.agent.probe.structures.EventHeader;
import com.zendeno.agent.probe.ProfileNode;
import com.zendeno.agent.util.collections.indexed.IndexedStore;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ZendeNoThreadManager implements ProbeThreadManager {

    /**
     * Fallback returned to threads that have no native manager; all such threads share this one
     * instance and its hint and request state.
     */
    private static final ZendeNoThreadManager INITIAL_THREAD_MANAGER = new ZendeNoThreadManager(0);
    /**
     * Length of the request array in longs. Each request takes two slots, so at most ten requests
     * are stored.
     */
    public static final int MAX_REQUEST_DEPTH = 20;

    public long threadId;
    public short lineNumberHint;

    /**
     * Alternating id and type slots, allocated on first enterRequest. currentRequestCount counts
     * slots, not requests, and can exceed the array length.
     */
    private long[] currentRequests;
    private int currentRequestCount = 0;

    /**
     * Snapshot of the slots and count taken by initRequestState; getRequestCount reports it only
     * if nothing changed since.
     */
    protected long[] sampledRequestState;
    protected int sampledRequestCount = 0;
    /**
     * Seven-long scratch buffer reused by every native payload call on this manager. Each call
     * copies it into a BasePayloadInfo, or feeds it to calcDifference, before returning.
     */
    private long[] payloadData;

    private Map<PayloadRecorder, EventCollection> eventCollections;

    private static ThreadLocal<ZendeNoThreadManager> threadManagerLocal = new ThreadLocal<ZendeNoThreadManager>();

    private native static ZendeNoThreadManager getCurrentZendeNoThreadManager(Thread thread);

    private ZendeNoThreadManager(long threadId) {
        this.threadId = threadId;
    }

    public static ZendeNoThreadManager create(long threadId) {
        return new ZendeNoThreadManager(threadId);
    }

    /**
     * Checks the ThreadLocal first, then asks native code. Only a native result is cached, so a
     * thread that got the fallback asks native code again on its next call.
     */
    public static ZendeNoThreadManager getZendeNoThreadManager() {
        ZendeNoThreadManager zendeNoThreadManager = threadManagerLocal.get();
        if (zendeNoThreadManager == null) {
            zendeNoThreadManager = getCurrentZendeNoThreadManager(Thread.currentThread());
            if (zendeNoThreadManager != null) {
                threadManagerLocal.set(zendeNoThreadManager);
            } else {
                // no native manager for this thread, fall back to the shared initial one
                zendeNoThreadManager = INITIAL_THREAD_MANAGER;
            }
        }
        return zendeNoThreadManager;
    }

    public void enterRequest(long interceptionMethodId, int specialType) {
        synchronized (this) {
            if (currentRequests == null) {
                currentRequests = new long[MAX_REQUEST_DEPTH];
            }
            // Stores only while the count is at most 18, i.e. up to ten pairs. Deeper enters still
            // add 2 so each exitRequest stays balanced: at count 20 a new pair is not stored and
            // the count becomes 22, and the matching exit returns it to 20.
            if (currentRequestCount < MAX_REQUEST_DEPTH - 1) {
                if (interceptionMethodId == 0) {
                    // The zero check applies only when the pair is actually stored.
                    throw new IllegalArgumentException("id is 0");
                }
                currentRequests[currentRequestCount] = interceptionMethodId;
                currentRequests[currentRequestCount + 1] = specialType;
            }
            currentRequestCount += 2;
        }
    }

    public void exitRequest() {
        synchronized (this) {
            currentRequestCount -= 2;
            // Clamps at 0 so unmatched exits cannot drive the count negative.
            if (currentRequestCount < 0) {
                currentRequestCount = 0;
            }
        }
    }

    /**
     * Caps the sampled count at 20 and copies all slots, including unused ones, into the snapshot.
     * Nothing is copied when the count is 0, so an older snapshot may remain.
     */
    public void initRequestState() {
        synchronized (this) {
            sampledRequestCount = Math.min(currentRequestCount, ZendeNoThreadManager.MAX_REQUEST_DEPTH);
            if (currentRequestCount > 0 && currentRequests != null) {
                if (sampledRequestState == null) {
                    sampledRequestState = new long[ZendeNoThreadManager.MAX_REQUEST_DEPTH];
                }
                System.arraycopy(currentRequests, 0, sampledRequestState, 0, currentRequests.length);
            }
        }
    }

    /**
     * Returns the snapshot count only if the live count, capped at 20, still equals it and the
     * first currentSize slots still match. Any difference, or a missing array, yields 0.
     */
    public int getRequestCount() {
        synchronized (this) {
            int currentSize = Math.min(currentRequestCount, ZendeNoThreadManager.MAX_REQUEST_DEPTH);
            if ((sampledRequestCount == currentSize) && currentRequests != null && sampledRequestState != null) {
                for (int i = 0; i < currentSize; i++) {
                    if (currentRequests[i] != sampledRequestState[i]) {
                        return 0;
                    }
                }

                // An odd slot count means a pair is incomplete, so 0 is reported.
                if ((sampledRequestCount % 2) > 0) {
                    // request state changed
                    return 0;
                }

                return sampledRequestCount;
            }
        }
        return 0;
    }

    /**
     * Returns the snapshot array itself, not a copy, and no lock is taken. It is null until
     * initRequestState first runs with a nonzero count.
     */
    public long[] getRequests() {
        return sampledRequestState;
    }

    /**
     * The arguments are not used; the call site comes from native code for this thread's id.
     */
    public ProbeHandler.CallSite enterCallSite(String className, String methodName, boolean isSpecialHandler) {
        return ProbeHandler.getCallSite0(threadId, true);
    }

    public void exitCallSite() {
        // intentionally empty
    }

    public void fillTiming(BasePayloadInfo payloadInfo) {
        fillTiming(payloadInfo, false);
    }

    /**
     * Passes id 0 and false for the id flag, so no interception id is attached. The current
     * request stack goes along with the timing request.
     */
    public void fillTiming(BasePayloadInfo payloadInfo, boolean accurateCPUTest) {
        long[] payloadData = getPayloadData();

        ProbeHandler.fillPayloadInfo0(payloadData, 0, false, threadId, currentRequestCount, currentRequests, accurateCPUTest, false);
        payloadInfo.copyData(payloadData);
    }

    /**
     * Fills with timing data/delta only and with the given interception method id.
     */
    public void fillTimingAndId(BasePayloadInfo payloadInfo, int interceptionMethodId) {
        long[] payloadData = getPayloadData();

        ProbeHandler.fillPayloadInfo0(payloadData, interceptionMethodId, true, threadId, currentRequestCount, currentRequests, false, false);
        payloadInfo.copyData(payloadData);
    }

    /**
     * Same fill as fillTimingAndId with the async flag set, then marks the payload deferred and
     * stores the current System.nanoTime() in blockedMicro as the start of a wait.
     */
    public void fillAsync(BasePayloadInfo payloadInfo, int interceptionMethodId) {
        long[] payloadData = getPayloadData();

        ProbeHandler.fillPayloadInfo0(payloadData, interceptionMethodId, true, threadId, currentRequestCount, currentRequests, false, true);
        payloadInfo.copyData(payloadData);
        payloadInfo.setDeferred();
        payloadInfo.setBlockedMicro(System.nanoTime());
    }

    public static void restartAsyncTime(BasePayloadInfo payloadInfo) {
        payloadInfo.setBlockedMicro(System.nanoTime());
    }

    /**
     * Adds the elapsed wait to waitingMicro in microseconds. For example, with blocked 5,000,000
     * ns, now 8,000,000 ns and waiting 100, the result is 3000 + 100 = 3100. blockedMicro is then
     * zeroed until restartAsyncTime starts a new wait.
     */
    public static void calculateAsyncTime(BasePayloadInfo payloadInfo) {
        payloadInfo.setWaitingMicro((System.nanoTime() - payloadInfo.getBlockedMicro()) / 1000 + payloadInfo.getWaitingMicro());
        payloadInfo.setBlockedMicro(0);
    }

    /**
     * Fills with timing data/delta only and with a known interception method id.
     */
    public void fillTimingAndId(BasePayloadInfo payloadInfo, int interceptionMethodId, boolean accurateCPUTest) {
        long[] payloadData = getPayloadData();

        ProbeHandler.fillPayloadInfo0(payloadData, interceptionMethodId, true, threadId, currentRequestCount, currentRequests, accurateCPUTest, false);
        payloadInfo.copyData(payloadData);
    }

    private long[] getPayloadData() {
        if (payloadData == null) {
            payloadData = new long[7];
        }
        return payloadData;
    }

    /**
     * The native id lookup may return 0, in which case enterSpecialMethod does nothing and 0 is
     * returned.
     */
    public long enterInterceptionMethod(String cfe, int type) {
        long id = ProbeHandler.getInterceptionMethodId(cfe, type);
        enterSpecialMethod(id, type);

        return id;
    }

    /**
     * Zero means no interception, so neither the native enter nor the push happens.
     */
    public void enterSpecialMethod(long interceptionMethodId, int specialType) {
        if (interceptionMethodId != 0) {
            ProbeHandler.enterInterceptionMethod0(interceptionMethodId, specialType, threadId);
            enterRequest(interceptionMethodId, specialType);
        }
    }

    /**
     * The native enter runs before the push, so the payload it fills is computed with the stack as
     * it was without this request.
     */
    public void enterPayloadSpecialMethod(long interceptionMethodId, int specialType, BasePayloadInfo payloadInfo) {
        if (interceptionMethodId != 0) {
            long[] payloadData = getPayloadData();
            ProbeHandler.enterPayloadInterceptionMethod0(interceptionMethodId, specialType, threadId, payloadData, currentRequestCount, currentRequests);
            payloadInfo.copyData(payloadData);

            enterRequest(interceptionMethodId, specialType);
        }
    }

    public long enterInterceptionMethod(CallSiteKey key, int discriminator) {
        return enterInterceptionMethod(key.getName(), discriminator);
    }

    /**
     * Long.MAX_VALUE means there is nothing to exit. The pop comes before the native call, so the
     * exit values are taken with this request already removed, and calcDifference is then given
     * them.
     */
    public void exitPayloadInterceptionMethod(long interceptionMethodId, BasePayloadInfo payloadInfo) {
        if (interceptionMethodId != Long.MAX_VALUE) {
            exitRequest();

            long[] payloadData = getPayloadData();

            ProbeHandler.exitPayloadInterceptionMethod0(interceptionMethodId, threadId, payloadData, currentRequestCount, currentRequests);
            payloadInfo.calcDifference(payloadData);
        }
    }

    /**
     * The native exit runs before the pop, the reverse of the payload variant. The result depends
     * only on returnValue being non-null, whatever the id.
     */
    public boolean exitInterceptionMethod(long interceptionMethodId, Object returnValue) {
        if (interceptionMethodId != Long.MAX_VALUE) {
            ProbeHandler.exitInterceptionMethod0(interceptionMethodId, threadId);
            exitRequest();
        }
        return returnValue != null;
    }

    /**
     * A recorder's collection is created on its first event with that call's maxCollectionSize;
     * later sizes for the same recorder are ignored.
     */
    public void addEvent(PayloadRecorder recorder, ProbeEvent event, int maxCollectionSize) {
        synchronized (this) {
            if (eventCollections == null) {
                eventCollections = new HashMap<PayloadRecorder, EventCollection>();
            }
            EventCollection eventCollection = eventCollections.get(recorder);
            if (eventCollection == null) {
                eventCollection = new EventCollection(maxCollectionSize);
                eventCollections.put(recorder, eventCollection);
            }
            eventCollection.add(event);
        }
    }

    /**
     * Removes and returns the recorder's collection, or null when none exists; getAndResetEvents
     * does the same.
     */
    public EventCollection removeEvents(PayloadRecorder recorder) {
        synchronized (this) {
            if (eventCollections != null && !eventCollections.isEmpty()) {
                return eventCollections.remove(recorder);
            }
        }
        return null;
    }

    public EventCollection getAndResetEvents(PayloadRecorder recorder) {
        synchronized (this) {
            if (eventCollections != null) {
                return eventCollections.remove(recorder);
            }
        }
        return null;
    }

    /**
     * Writes while holding the lock, so addEvent cannot change the collection during the write;
     * the collection is kept afterwards.
     */
    public void writeEventObjects(PayloadRecorder recorder, EventHeader eventHeader, byte[] eventBytes, PayloadRecorder.SumCollector sumCollector, DataOutputStream dataOutput, IndexedStore<ProfileNode> profileNodeStore) throws IOException {
        synchronized (this) {
            if (eventCollections != null) {
                EventCollection eventCollection = eventCollections.get(recorder);
                if (eventCollection != null) {
                    recorder.writeEventList(eventCollection, eventHeader, eventBytes, sumCollector, dataOutput, profileNodeStore);
                }
            }
        }
    }

    public void resetEvents() {
        synchronized (this) {
            if (eventCollections != null) {
                eventCollections.clear();
            }
        }
    }

    /**
     * Reading and zeroing together means each hint is used by one entry at most; a later entry
     * without a new hint gets 0.
     */
    public short getAndResetLineNumberHint() {
        short temp = this.lineNumberHint;
        this.lineNumberHint = 0;
        return temp;
    }
}
