/*
 * Encodes a set of tracking types plus two include flags as the body of a buffered payload and
 * only writes; readFrom always throws UnsupportedOperationException. writeBody streams the type
 * ids in EnumSet order, which is declaration order, then the includeStart and includeEnd flags.
 */
package com.zendeno.core.calltree.request;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.DataCursor;

import java.io.IOException;
import java.util.EnumSet;

public class TrackingFlags extends BufferedPayload {
    private final EnumSet<TrackingType> trackingTypes;
    private final boolean includeStart;
    private final boolean includeEnd;

    public TrackingFlags(EnumSet<TrackingType> trackingTypes, boolean includeStart, boolean includeEnd) {
        this.trackingTypes = trackingTypes;
        this.includeStart = includeStart;
        this.includeEnd = includeEnd;
    }

    @Override
    public void readFrom(AgentEvent event, int version)
            throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void writeBody(DataCursor cursor)
            throws IOException {
        // each type id is preceded by a true marker, a false marker ends the list
        for (TrackingType trackingType : this.trackingTypes) {
            cursor.writeBoolean(true);
            cursor.writeInt(trackingType.getId());
        }
        // With an empty set this false is the first value written; a set holding only AWT writes
        // true, 3, false and then the two flags.
        cursor.writeBoolean(false);
        cursor.writeBoolean(this.includeStart);
        cursor.writeBoolean(this.includeEnd);
    }
}
