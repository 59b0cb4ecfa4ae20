/*
 * Builds a call-tree request that has no root filter and no child filters, adding a second
 * negation flag and an optional view filter. Each tracking setter returns this without storing
 * anything, so the base tracking stays null and is written as an empty set. writeTo adds negated2
 * and then the nullable liveSet after the base fields.
 */
package com.zendeno.core.calltree.request;

import com.zendeno.agent.io.DataCursor;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.model.ViewFilter;

import java.io.IOException;
import java.util.List;
import java.util.Set;

public class ProbeRequest extends AbstractRequest2 {
    private ViewFilter liveSet;
    private boolean negated2;

    public ProbeRequest(final Set<ThreadRecord> filterClasses, final AggregationLevel target, final CallTreeScope kind, final List<ObjectLocation> payloads) {
        // The null root filter is written as one zero byte, and the null child filter list as a
        // zero short count.
        super(target, filterClasses, null, null, kind, payloads);
    }

    // tracking settings are ignored for this request
    public ProbeRequest withTrackingNoop(TrackingSet tracking) {
        return this;
    }

    @Override
    public void writeTo(DataCursor h1, int version) throws IOException {
        super.writeTo(h1, version);
        // These two fields follow everything the base class writes.
        h1.writeBoolean(negated2);
        ViewFilter.writeNullable(liveSet, h1);
    }

    public ProbeRequest withLiveSet(ViewFilter liveSet) {
        this.liveSet = liveSet;
        return this;
    }

    public ProbeRequest withNegatedFlag2(boolean negatedFlag2) {
        this.negated2 = negatedFlag2;
        return this;
    }

    public ViewFilter getSource() {
        return liveSet;
    }

    @Override
    public AbstractRequest2 withTracking(TrackingSet tracking) {
        return withTrackingNoop(tracking);
    }

    @Override
    public TrackingRequest withTrackingFilter(TrackingSet tracking) {
        return withTrackingNoop(tracking);
    }
}
