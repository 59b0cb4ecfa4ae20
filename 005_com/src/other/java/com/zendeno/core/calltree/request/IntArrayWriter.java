/*
 * Writes an Intervals value as its size followed by each element from get(0) to get(size - 1), all
 * as ints. readFrom always throws UnsupportedOperationException.
 */
package com.zendeno.core.calltree.request;

import com.zendeno.agent.comm.AgentEvent;
import com.zendeno.agent.comm.DataCursor;
import com.zendeno.agent.comm.ObjectReadable;
import com.zendeno.core.util.collections.intervals.Intervals;

import java.io.IOException;

public class IntArrayWriter implements ObjectReadable {

    private final Intervals intervals;

    public IntArrayWriter(Intervals intervals) {
        this.intervals = intervals;
    }

    @Override
    public void readFrom(AgentEvent event, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeTo(DataCursor dataCursor, int version) throws IOException {
        dataCursor.writeInt(intervals.size());
        // For a size of 3, the count 3 is followed by three ints, four ints in all. A size of 0
        // writes only the count.
        for (int p = 0; p < intervals.size(); p++) {
            dataCursor.writeInt(intervals.get(p));
        }
    }
}
