/*
 * Reads thread samples and regroups them by timestamp, so that each snapshot holds the records of
 * all threads sampled at one instant. The wire data is nested, with a boolean before each thread,
 * each sample and each stack frame, and false ending that level. Results are appended to traces
 * and then sorted by ThreadSnapshot's natural order.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.calltree.HeapRecord;
import com.zendeno.core.calltree.ThreadSnapshot;
import com.zendeno.core.model.ThreadState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThreadTraceData extends ProfilingData {
    private List<ThreadSnapshot> traces = new ArrayList<>();

    public List<ThreadSnapshot> getTraces() {
        return this.traces;
    }

    /**
     * The given list is used directly, so a later read appends to it.
     */
    public ThreadTraceData(List<ThreadSnapshot> aTraces) {
        this.traces = aTraces;
    }

    public ThreadTraceData() {
    }

    @Override
    public void read(AgentEvent ois, int protocolVersion) throws IOException {
        super.read(ois, protocolVersion);
        Map<Long, List<HeapRecord>> traceMap = new HashMap<>();

        while(ois.readBoolean()) {
            long threadId = ois.readId();

            while(ois.readBoolean()) {
                long timestamp = ois.readLong();
                int stateCode = ois.readInt();
                // Samples from different threads with equal timestamps share one list. Example:
                // thread 5 sampled at 100 and 200 and thread 7 at 100 give two snapshots, one
                // holding two records and one holding one.
                List<HeapRecord> traces = traceMap.computeIfAbsent(timestamp, key -> new ArrayList<>());
                List<ObjectLocation> executionStackTrace = new ArrayList<>();

                while(ois.readBoolean()) {
                    ObjectLocation filterItem = new ObjectLocation();
                    filterItem.read(ois, protocolVersion);
                    executionStackTrace.add(filterItem);
                }

                // Frames end up stored in the reverse of their wire order.
                Collections.reverse(executionStackTrace);
                traces.add(new HeapRecord(threadId, ThreadState.fromId(stateCode), executionStackTrace));
            }
        }

        for (Map.Entry<Long, List<HeapRecord>> entry : traceMap.entrySet()) {
            this.traces.add(new ThreadSnapshot(entry.getKey(), entry.getValue()));
        }

        // Sorting is needed because HashMap iteration order is unspecified.
        Collections.sort(this.traces);
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    @Override
    public boolean expectsResponse() {
        return false;
    }

    @Override
    public boolean isRequest() {
        return false;
    }
}
