/*
 * Builds a filter request from an AbstractRequest2 and a separate list of payloads. It takes the
 * target, kind, class refs and payload filters from the source request, and gets the condition and
 * tracking through their copy() methods. negated always starts as false and is set afterwards with
 * withNegated. writeTo sends target, kind, class refs, condition, payload filters, tracking, the
 * negated flag and finally the request's own payloads.
 */
package com.zendeno.core.calltree.request;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.DataCursor;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.ThreadRecord;

import java.io.IOException;
import java.util.List;
import java.util.Set;

public class FilterRequest implements RequestSpec {
    /**
     * These payloads belong to this request and are written last; filterPayloads, taken from the
     * source request, is a separate list.
     */
    private final List<ObjectLocation> payloads;

    private AggregationLevel target;

    private final CallTreeScope kind;
    private final Set<ThreadRecord> classRefs;
    private ProfileFilters condition;
    private List<ObjectLocation> filterPayloads;
    private boolean negated;
    private TrackingSet tracking;

    public FilterRequest(final List<ObjectLocation> payloads, final LimitedRequest request) {
        // The cast succeeds only if the LimitedRequest object is an AbstractRequest2 at runtime;
        // otherwise it throws ClassCastException.
        this(payloads, (AbstractRequest2) request);
    }

    protected FilterRequest(final List<ObjectLocation> payloads, final AbstractRequest2<?> request) {
        this.payloads = payloads;

        this.target = request.getTarget();
        this.kind = request.getKind();
        // The class refs set and, below, the payload list are stored as the same references the
        // source request holds.
        this.classRefs = request.getFilterClasses();
        final ProfileFilters condition = request.getCondition();
        this.condition = condition == null ? null : condition.copy();

        this.filterPayloads = request.getPayloads();

        final TrackingSet trackingSet = request.getTracking();
        // A null tracking set stays null, and a non-null one is copied so that later edits here do
        // not change the source request.
        this.tracking = trackingSet == null ? null : trackingSet.copy();
    }

    @Override
    public AggregationLevel getTarget() {
        return target;
    }

    @Override
    public void setTarget(AggregationLevel target) {
        this.target = target;
    }

    public FilterRequest withTracking(TrackingSet trackingSet) {
        this.tracking = trackingSet;
        return this;
    }

    @Override
    public CallTreeScope getKind() {
        return kind;
    }

    @Override
    public List<ObjectLocation> getPayloads() {
        return filterPayloads;
    }

    @Override
    public ProfileFilters getCondition() {
        return condition;
    }

    @Override
    public Set<ThreadRecord> getFilterClasses() {
        return classRefs;
    }

    @Override
    public TrackingSet getTracking() {
        return tracking;
    }

    public FilterRequest withCondition(ProfileFilters condition) {
        this.condition = condition;
        return this;
    }

    @Override
    public TrackingRequest withCondition2(ProfileFilters condition) {
        return withCondition(condition);
    }

    public FilterRequest withNegated(final boolean negated) {
        this.negated = negated;
        return this;
    }

    @Override
    public TrackingRequest withNegatedFlag(boolean negatedFlag) {
        return withNegated(negatedFlag);
    }

    @Override
    public boolean isNegated() {
        return negated;
    }

    /**
     * Returns the payload list passed to the constructor, which differs from what getPayloads
     * returns.
     */
    public List<ObjectLocation> getRequestPayloads() {
        return payloads;
    }

    @Override
    public void setPayloads(List filterPayloads) {
        this.filterPayloads = filterPayloads;
    }

    @Override
    public void readFrom(AgentEvent event, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeTo(DataCursor h1, int version) throws IOException {
        // The field order differs from AbstractRequest2.writeTo: here the kind follows the target,
        // and negated is written after tracking.
        h1.writeInt(target.getId());
        h1.writeInt(kind.getId());
        AbstractRequest2.writeClassRefs(h1, classRefs);

        ProfileFilters.write(condition, h1, version);

        PayloadList.writeFilters(filterPayloads, h1, version);

        // A null tracking set is written as an empty one.
        TrackingSet.writeSet(tracking, h1);

        h1.writeBoolean(negated);
        PayloadList.writeFilters(payloads, h1, version);
    }

    @Override
    public TrackingRequest withTrackingFilter(TrackingSet trackingSet) {
        return withTracking(trackingSet);
    }
}
