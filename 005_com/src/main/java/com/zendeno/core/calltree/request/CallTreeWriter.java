/*
 * Serializes a request made of an aggregation level, a tracking set and a list of integer ids onto
 * a DataCursor. It only writes: readFrom always throws UnsupportedOperationException. writeTo
 * emits the level id, then the tracking set through TrackingSet.writeSet, then the id count
 * followed by each id through the overridable writeId hook.
 */
package com.zendeno.core.calltree.request;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.DataCursor;
import com.zendeno.agent.io.ObjectReadable;
import com.zendeno.core.util.collections.intervals.Intervals;
import java.io.IOException;

public class CallTreeWriter implements ObjectReadable {
    private final AggregationLevel context;
    private final Intervals ids;
    private final TrackingSet mode;

    public CallTreeWriter(AggregationLevel context, Intervals ids, TrackingSet mode) {
        this.context = context;
        this.ids = ids;
        this.mode = mode;
    }

    @Override
    public void readFrom(AgentEvent event, int version)
            throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Hook called once per id in the list; a subclass can override it to change how a single id is
     * encoded, as long as the reading side expects the same format.
     */
    protected void writeId(DataCursor cursor, int id)
            throws IOException {
        cursor.writeInt(id);
    }

    @Override
    public void writeTo(DataCursor cursor, int version)
            throws IOException {
        cursor.writeInt(this.context.getId());
        TrackingSet.writeSet(this.mode, cursor);
        this.writeIdList(cursor);
    }

    /**
     * The count goes first so the reader knows how many ids follow; for three ids the output is
     * the int 3 and then each id as writeId encodes it, and an empty Intervals yields just a 0.
     */
    private void writeIdList(DataCursor cursor)
            throws IOException {
        cursor.writeInt(this.ids.size());
        for (int i = 0; i < this.ids.size(); ++i) {
            this.writeId(cursor, this.ids.get(i));
        }
    }
}
