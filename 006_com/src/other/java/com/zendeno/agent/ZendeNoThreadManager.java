/*
 * Keeps per-thread probe state: a stack of active request ids, a snapshot of it for sampling, a
 * reusable payload buffer, and event collections per event type. Each thread finds its manager
 * through a thread-local cache of a native lookup. Interception-method enter and exit push and pop
 * request ids around native calls. Methods that touch the request stack or events synchronize on
 * the manager, because other threads may snapshot, merge or write that state.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.agent.probe.intercept.EventFormat;
import com.zendeno.agent.probe.intercept.EventType;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.EventCollection;
import com.zendeno.agent.probe.structures.MethodRef;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class ZendeNoThreadManager implements ProbeThreadManager {
    /**
     * Shared fallback with thread id 0 for threads that have no native manager; it is never stored
     * in the thread local, so each later call asks native code again.
     */
    private static final ZendeNoThreadManager INITIAL_THREAD_MANAGER = new ZendeNoThreadManager(0L);
    public static final int MAX_REQUEST_DEPTH = 10;
    public long threadId;
    private long[] currentRequests;
    /**
     * Nesting depth; it can exceed the array length, in which case deeper ids are counted but not
     * stored.
     */
    private int currentRequestCount = 0;
    /**
     * Snapshot of currentRequests taken by initRequestState and compared by getRequestCount.
     */
    protected long[] sampledRequestState;
    protected int sampledRequestCount = 0;
    private long[] payloadData;
    private PayloadSink requestSamplingDelegate;
    private Map eventCollections;
    private static ThreadLocal threadManagerLocal = new ThreadLocal();

    public static native ZendeNoThreadManager getCurrentZendeNoThreadManager(Thread thread);

    private ZendeNoThreadManager(long threadId) {
        this.threadId = threadId;
    }

    public static ZendeNoThreadManager create(long threadId) {
        return new ZendeNoThreadManager(threadId);
    }

    public static ZendeNoThreadManager getZendeNoThreadManager() {
        ZendeNoThreadManager manager = (ZendeNoThreadManager)threadManagerLocal.get();
        if(manager == null) {
            manager = getCurrentZendeNoThreadManager(Thread.currentThread());
            if(manager != null) {
                threadManagerLocal.set(manager);
            } else {
                manager = INITIAL_THREAD_MANAGER;
            }
        }

        return manager;
    }

    public void setRequestSamplingDelegate(PayloadSink delegate) {
        this.requestSamplingDelegate = delegate;
    }

    /**
     * Example: with 10 ids stored, an 11th call leaves the array unchanged and raises the count to
     * 11. The zero check applies only to ids that actually get stored.
     */
    public void enterRequest(long requestId) {
        synchronized(this) {
            if(this.currentRequests == null) {
                this.currentRequests = new long[10];
            }

            if(this.currentRequestCount < this.currentRequests.length) {
                if(requestId == 0L) {
                    throw new IllegalArgumentException("id is 0");
                }

                this.currentRequests[this.currentRequestCount] = requestId;
            }

            ++this.currentRequestCount;
        }
    }

    /**
     * Clamps at 0, so an unmatched exit cannot make the count negative.
     */
    public void exitRequest() {
        synchronized(this) {
            --this.currentRequestCount;
            if(this.currentRequestCount < 0) {
                this.currentRequestCount = 0;
            }
        }
    }

    /**
     * With the delegate, this only resets it; otherwise it snapshots the count and copies the
     * whole array, all 10 slots, not just the active ones.
     */
    public void initRequestState(boolean useDelegate) {
        if(useDelegate) {
            PayloadSink delegate = this.requestSamplingDelegate;
            if(delegate != null) {
                delegate.reset();
            }
        } else {
            synchronized(this) {
                this.sampledRequestCount = this.currentRequestCount;
                if(this.currentRequestCount > 0 && this.currentRequests != null) {
                    if(this.sampledRequestState == null) {
                        this.sampledRequestState = new long[10];
                    }

                    System.arraycopy(this.currentRequests, 0, this.sampledRequestState, 0, this.currentRequests.length);
                }
            }
        }

    }

    /**
     * The non-delegate path returns the snapshot count only while the same requests are still
     * active, else 0. Example: snapshot [7, 9] with count 2; if 9 exits and 12 enters, slot 1
     * holds 12, not 9, so the result is 0. Math.min keeps the loop inside the array when depth
     * exceeds 10.
     */
    public int getRequestCount(boolean useDelegate) {
        int count;
        if(useDelegate) {
            PayloadSink delegate = this.requestSamplingDelegate;
            if(delegate != null) {
                return delegate.accumulate(this.sampledRequestState);
            }

            count = 0;
        } else {
            synchronized(this) {
                if(this.sampledRequestCount != this.currentRequestCount || this.currentRequests == null || this.sampledRequestState == null) {
                    return 0;
                }

                for(int i = 0; i < Math.min(this.currentRequestCount, this.currentRequests.length); ++i) {
                    if(this.currentRequests[i] != this.sampledRequestState[i]) {
                        return 0;
                    }
                }

                count = this.sampledRequestCount;
            }
        }

        return count;
    }

    /**
     * Returns the snapshot array itself, so later snapshots overwrite what callers hold.
     */
    public long[] getRequests() {
        return this.sampledRequestState;
    }

    /**
     * The names are ignored; the call site comes from native code by thread id, and exitCallSite
     * has nothing to undo.
     */
    public ProbeHandler.CallSite enterCallSite(String className, String methodName) {
        return ProbeHandler.getCallSite0(this.threadId, true);
    }

    public void exitCallSite() {
    }

    /**
     * Reuses a lazily created 7-long buffer that native code fills from the thread id and the
     * active requests, then copies it into info; differs from fillTimingAndId only by the false
     * flag.
     */
    public void fillTiming(BasePayloadInfo info) {
        if(this.payloadData == null) {
            this.payloadData = new long[7];
        }

        ProbeHandler.fillPayloadInfo0(this.payloadData, info.getType(), false, this.threadId, this.currentRequestCount, this.currentRequests);
        info.copyData(this.payloadData);
    }

    public void fillTimingAndId(BasePayloadInfo info) {
        if(this.payloadData == null) {
            this.payloadData = new long[7];
        }

        ProbeHandler.fillPayloadInfo0(this.payloadData, info.getType(), true, this.threadId, this.currentRequestCount, this.currentRequests);
        info.copyData(this.payloadData);
    }

    /**
     * Pushes the id that native code returns; a 0 id makes enterRequest throw while the stack
     * still has room.
     */
    public long enterInterceptionMethod(String methodName) {
        long requestId = ProbeHandler.enterInterceptionMethod0(ProbeHandler.getInterceptionMethodId(methodName), this.threadId);
        this.enterRequest(requestId);
        return requestId;
    }

    public long enterInterceptionMethod(MethodRef method) {
        return this.enterInterceptionMethod(method.getMethodId());
    }

    /**
     * A request id of Long.MAX_VALUE skips both the native exit and the pop. The return value only
     * reports whether result is non-null.
     */
    public boolean exitInterceptionMethod(long requestId, Object result) {
        if(requestId != 9223372036854775807L) {
            ProbeHandler.exitInterceptionMethod0(requestId, this.threadId);
            this.exitRequest();
        }

        return result != null;
    }

    /**
     * capacity is used only when the first event of a type creates its collection.
     */
    public void addEvent(EventType eventType, BaseProbeEvent event, int capacity) {
        synchronized(this) {
            if(this.eventCollections == null) {
                this.eventCollections = new HashMap();
            }

            EventCollection collection = (EventCollection)this.eventCollections.get(eventType);
            if(collection == null) {
                collection = new EventCollection(capacity);
                this.eventCollections.put(eventType, collection);
            }

            collection.add(event);
        }
    }

    /**
     * Hands each non-empty collection to its event type's merge, then drops all of them.
     */
    public void mergeDead() {
        synchronized(this) {
            if(this.eventCollections != null && !this.eventCollections.isEmpty()) {
                Iterator iterator = this.eventCollections.entrySet().iterator();

                while(iterator.hasNext()) {
                    Entry entry = (Entry)iterator.next();
                    if(!((EventCollection)entry.getValue()).isEmpty()) {
                        ((EventType)entry.getKey()).merge((EventCollection)entry.getValue());
                    }
                }

                this.eventCollections.clear();
            }

        }
    }

    /**
     * Removes the collection, so the next addEvent for that type starts a fresh one; returns null
     * if there is none.
     */
    public EventCollection getAndResetEvents(EventType eventType) {
        synchronized(this) {
            return this.eventCollections != null?(EventCollection)this.eventCollections.remove(eventType):null;
        }
    }

    /**
     * Writes nothing when the type has no collection; the lock is held during the write, so
     * addEvent on this manager waits until it ends.
     */
    public void writeEventObjects(EventType eventType, byte[] buffer, EventFormat format, DataOutputStream out, Set written) throws IOException {
        synchronized(this) {
            if(this.eventCollections != null) {
                EventCollection collection = (EventCollection)this.eventCollections.get(eventType);
                if(collection != null) {
                    eventType.write(collection, buffer, format, out, written);
                }
            }

        }
    }

    public void resetEvents() {
        synchronized(this) {
            if(this.eventCollections != null) {
                this.eventCollections.clear();
            }

        }
    }
}
