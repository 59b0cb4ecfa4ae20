/*
 * Records method interception events for one thread, identified by threadId, by forwarding entry
 * and exit calls to native ProbeHandler methods. Timing data comes back in a reused seven-slot
 * long array and is copied straight into BasePayloadInfo objects. The current thread's instance is
 * found through a ThreadLocal cache filled from a native lookup, with a shared instance of thread
 * id 0 used when native code has none. Async helpers mark a payload as deferred, stamp it with
 * System.nanoTime, and later add the elapsed microseconds to its waiting time. Events are kept per
 * EventWriter in a map that is only touched under synchronized(this).
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.AgentSite;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.RecordedObject;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.agent.probe.hook.EventWriter;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.EventCollection;
import com.zendeno.agent.probe.structures.PayloadContext;
import com.zendeno.agent.probe.structures.RemoteTag;
import com.zendeno.agent.util.collection.intmap.IdMap;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ZendeNoThreadManager implements ProbeThreadManager {

    /**
     * Fallback for threads that have no native manager. It is never stored in the ThreadLocal, so
     * each later lookup on that thread asks native code again.
     */
    private static final ZendeNoThreadManager INITIAL_THREAD_MANAGER = new ZendeNoThreadManager(0);

    public long threadId;
    /**
     * Read and cleared through getAndResetLineNumberHint; entering a tracking-type method discards
     * it.
     */
    public short lineNumberHint;
    /**
     * Allocated on first use and reused by every fill call, so each result is copied out into the
     * payload before the next call overwrites it.
     */
    private long[] payloadData;

    private Map<EventWriter, EventCollection> eventCollections;

    private static native ZendeNoThreadManager getCurrentZendeNoThreadManager(Thread thread);

    private static ThreadLocal<ZendeNoThreadManager> threadManagerLocal = new ThreadLocal<ZendeNoThreadManager>();

    private ZendeNoThreadManager(long threadId) {
        this.threadId = threadId;
    }

    public static ZendeNoThreadManager create(long threadId) {
        return new ZendeNoThreadManager(threadId);
    }

    public static ZendeNoThreadManager getZendeNoThreadManager() {
        ZendeNoThreadManager result = threadManagerLocal.get();
        if (result == null) {
            result = getCurrentZendeNoThreadManager(Thread.currentThread());
            if (result != null) {
                // Only a manager found by native code is cached, so the native lookup happens once
                // per thread after that.
                threadManagerLocal.set(result);
            } else {
                result = INITIAL_THREAD_MANAGER;
            }
        }
        return result;
    }

    public int enterCallSite(String signature, String md5, boolean isClass) {
        // The signature, md5 and isClass arguments are not used; the id depends only on the thread
        // id and fixed flags.
        return ProbeHandler.getCallSiteId(threadId, true, true, false, false, false);
    }

    public void exitCallSite() {
    }

    public void fillTiming(BasePayloadInfo info) {
        fillTiming(info, false);
    }

    public void fillTiming(BasePayloadInfo info, boolean fillLineNumber) {
        long[] payloadData = getPayloadData();
        // Uses id 0 with the id flag off, so only timing, plus the line number when requested, is
        // filled.
        ProbeHandler.fillPayloadInfo0(payloadData, 0, false, threadId, fillLineNumber, false);
        info.copyData(payloadData);
    }

    public void fillTimingAndId(BasePayloadInfo info, int id) {
        long[] payloadData = getPayloadData();
        ProbeHandler.fillPayloadInfo0(payloadData, id, true, threadId, false, false);
        info.copyData(payloadData);
    }

    public void fillAsync(BasePayloadInfo info, int id) {
        long[] payloadData = getPayloadData();
        ProbeHandler.fillPayloadInfo0(payloadData, id, true, threadId, false, true);
        info.copyData(payloadData);
        // Marks the payload deferred and stamps the current nanoTime, from which
        // calculateAsyncTime later measures waiting.
        info.setDeferred();
        info.setBlockedMicro(System.nanoTime());
    }

    public void fillAsync(AgentSite site, BasePayloadInfo info, int id) {
        // A site with a non-zero id supplies the data directly; a null site or one with id 0 falls
        // back to a fresh native fill.
        if (site != null && site.getId() != 0) {
            info.copyData(site);
            info.setDeferred();
            info.setBlockedMicro(System.nanoTime());
        } else {
            fillAsync(info, id);
        }
    }

    public AgentSite createAsyncSite(boolean fillMethodId, boolean fillTiming, int id) {
        if (fillTiming) {
            long[] payloadData = getPayloadData();
            int callSiteId = ProbeHandler.getAsyncSite0(payloadData, fillMethodId, id, threadId);
            // The site is null only when both the call site id and the local tag in slot 1 are
            // zero. Slots 0 and 6 are passed to AgentSite as they stand.
            long localTag = payloadData[1];
            if (callSiteId == 0 && localTag == 0) {
                return null;
            }
            return new AgentSite(callSiteId, (int)payloadData[0], localTag, payloadData[6]);
        } else {
            // Without timing, no buffer and id 0 are passed, and the site carries only the call
            // site id.
            int callSiteId = ProbeHandler.getAsyncSite0(null, fillMethodId, 0, threadId);
            if (callSiteId == 0) {
                return null;
            }
            return new AgentSite(callSiteId, 0, 0, 0);
        }
    }

    public static void restartAsyncTime(BasePayloadInfo info) {
        info.setBlockedMicro(System.nanoTime());
    }

    public static void calculateAsyncTime(BasePayloadInfo info) {
        // For example, with 100 microseconds already waited, a stamp of 5,000,000 ns and a current
        // time of 5,300,000 ns, the new value is 100 + 300 = 400. The stamp is then reset to 0.
        long newWaitingTime = info.getWaitingMicro() + (System.nanoTime() - info.getBlockedMicro()) / 1000;
        info.setWaitingMicro(newWaitingTime);
        info.setBlockedMicro(0);
    }

    private long[] getPayloadData() {
        if (payloadData == null) {
            payloadData = new long[7];
        }
        return payloadData;
    }

    @Override
    public long enterInterceptionMethod(String name, int type, boolean includeAgentTime) {
        long methodId = ProbeHandler.getInterceptionMethodId(name, type);
        enterSpecialMethod(methodId, type, true, includeAgentTime);
        return methodId;
    }

    @Override
    public long enterInterceptionMethod(int classId, String name, int type, boolean includeAgentTime) {
        long methodId = ProbeHandler.getLocalCallSiteMethodId(classId, name, type);
        enterSpecialMethod(methodId, type, true, includeAgentTime);
        return methodId;
    }

    private static boolean isTrackingType(int type) {
        // Covers types 3 through 10 inclusive.
        return type >= 3 && type <= 10;
    }

    public void enterSpecialMethod(long uniqueId, int type, boolean isMethod, boolean includeAgentTime) {
        // An id of 0 means nothing to enter, and the call is skipped. Tracking types also clear
        // the line number hint, and the cleared value is discarded.
        if (uniqueId != 0) {
            if (isTrackingType(type)) {
                getAndResetLineNumberHint();
            }
            ProbeHandler.enterInterceptionMethod0(uniqueId, type, threadId, isMethod, includeAgentTime);
        }
    }

    public void enterPayloadSpecialMethod(long uniqueId, int type, BasePayloadInfo payloadInfo) {
        if (uniqueId != 0) {
            long[] payloadData = getPayloadData();
            ProbeHandler.enterPayloadInterceptionMethod0(uniqueId, type, threadId, payloadData);
            payloadInfo.copyData(payloadData);
        }
    }

    public long enterInterceptionMethod(RemoteTag remoteTag, int type, boolean includeAgentTime) {
        return enterInterceptionMethod(remoteTag.getName(), type, includeAgentTime);
    }

    public void exitPayloadInterceptionMethod(long payloadInterceptorId, BasePayloadInfo startInfo) {
        // Long.MAX_VALUE means no payload interception was entered, so nothing is measured and
        // startInfo is left unchanged.
        if (payloadInterceptorId != Long.MAX_VALUE) {
            long[] payloadData = getPayloadData();
            ProbeHandler.exitPayloadInterceptionMethod0(payloadInterceptorId, threadId, payloadData);
            startInfo.calcDifference(payloadData);
        }
    }

    public boolean exitInterceptionMethod(long interceptionId, Object returnValue) {
        if (interceptionId != Long.MAX_VALUE) {
            ProbeHandler.exitInterceptionMethod0(interceptionId, threadId);
        }
        // The result reflects only whether the return value is non-null, whether or not an exit
        // was recorded.
        return returnValue != null;
    }

    /**
     * Collects events per event writer until they are removed or reset.
     */
    public void addEvent(EventWriter eventWriter, ProbeEvent event, int maxElementCount) {
        synchronized (this) {
            if (eventCollections == null) {
                eventCollections = new HashMap<EventWriter, EventCollection>();
            }
            EventCollection ec = eventCollections.get(eventWriter);
            if (ec == null) {
                // maxElementCount applies only when the first event for a writer creates its
                // collection; values in later calls are ignored.
                ec = new EventCollection(maxElementCount);
                eventCollections.put(eventWriter, ec);
            }
            ec.add(event);
        }
    }

    public EventCollection removeEvents(EventWriter eventWriter) {
        synchronized (this) {
            // Like getAndResetEvents, but also returns null early when the map is empty. Both
            // remove the writer's collection.
            if (eventCollections == null || eventCollections.isEmpty()) {
                return null;
            }
            return eventCollections.remove(eventWriter);
        }
    }

    public EventCollection getAndResetEvents(EventWriter eventWriter) {
        synchronized (this) {
            if (eventCollections == null) {
                return null;
            }
            return eventCollections.remove(eventWriter);
        }
    }

    public long writeEventObjects(final EventWriter eventWriter,
                                  final PayloadContext payloadContext, byte[] payloadDataBuffer,
                                  final EventWriter.WriteOptions options,
                                  DataOutputStream dataOutput,
                                  IdMap<RecordedObject> observedObjects) throws IOException {
        synchronized (this) {
            if (eventCollections != null) {
                EventCollection events = eventCollections.get(eventWriter);
                if (events != null) {
                    // The events are written while the lock is held and stay in the map
                    // afterwards. With no collection for the writer, the result is 0.
                    return eventWriter.writeEvents(events, payloadContext, payloadDataBuffer, options, dataOutput, observedObjects);
                }
            }
            return 0;
        }
    }

    public void resetEvents() {
        synchronized (this) {
            if (eventCollections != null) {
                // Empties the map but keeps it, so later events reuse the same map.
                eventCollections.clear();
            }
        }
    }

    public short getAndResetLineNumberHint() {
        // Returns the previous hint and leaves 0 behind, so each hint is handed out at most once.
        short lineNumberHint1 = lineNumberHint;
        this.lineNumberHint = 0;
        return lineNumberHint1;
    }
}
