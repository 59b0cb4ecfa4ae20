/*
 * Base class for call-tree requests. It keeps the aggregation target, filters, scope, tracking and
 * condition, and it writes them in one fixed order. The type parameter T lets the fluent withX
 * setters return the subclass type, and the with*2/with*Flag/with*Filter methods bridge the
 * interface calls to them. writeTo sends every field, writing a zero count, a zero byte or an
 * empty set in place of null values, and subclasses add their own fields after calling
 * super.writeTo. The static writeClassRefs and writeFilterList are also used by FilterRequest.
 */
package com.zendeno.core.calltree.request;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.DataCursor;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.ThreadRecord;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public abstract class AbstractRequest2<T extends AbstractRequest2> implements RequestSpec {
    private final CallTreeScope kind;
    private AggregationLevel target;
    private final CallTreeNode2 rootFilter;
    private final List<CallTreeNode2> childFilters;
    private final Set<ThreadRecord> filterClasses;
    /**
     * Neither scope nor limit is set in this class; scope is written as id 0 while it is null.
     */
    protected MethodDescriptor2 scope;
    protected int limit;
    private TrackingSet tracking;
    private ProfileFilters condition;
    private boolean negated;

    private List<ObjectLocation> payloads;

    protected AbstractRequest2(final AggregationLevel target, final Set<ThreadRecord> filterClasses,
                               final CallTreeNode2 rootFilter, final List<CallTreeNode2> childFilters,
                               final CallTreeScope kind, final List<ObjectLocation> payloads) {
        this.target = target;
        this.filterClasses = filterClasses;
        this.rootFilter = rootFilter;
        this.childFilters = childFilters;
        this.kind = kind;
        this.payloads = payloads;
    }

    /**
     * Unchecked cast to the self type: the request must actually be a T for the returned reference
     * to be used as one.
     */
    public T withTracking(TrackingSet tracking) {
        this.tracking = tracking;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T withCondition(ProfileFilters filters) {
        this.condition = filters;
        return (T) this;
    }

    public T withNegated(boolean negated) {
        this.negated = negated;
        return (T) this;
    }

    @Override
    public boolean isNegated() {
        return negated;
    }

    @Override
    public TrackingSet getTracking() {
        return tracking;
    }

    @Override
    public void readFrom(AgentEvent event, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeTo(DataCursor h1, int version) throws IOException {
        // The order of the writes below is the wire layout. Moving, adding or removing a write
        // shifts every field that comes after it.
        h1.writeInt(target.getId());
        writeClassRefs(h1, filterClasses);
        // A missing root filter is written as a single zero byte in place of a tree.
        if (rootFilter == null) {
            h1.writeByte(0);
        } else {
            rootFilter.writeTree(h1, false);
        }
        // Child filters are written with writeHeader, so only each node's header is sent and not
        // its subtree.
        writeFilterList(h1, childFilters, version);
        h1.writeBoolean(negated);
        h1.writeInt(limit);
        h1.writeCompactLong(scope == null ? 0 : scope.getId());
        h1.writeInt(kind.getId());
        // A null tracking set is written as an empty one.
        TrackingSet.writeSet(tracking, h1);

        ProfileFilters.write(condition, h1, version);

        PayloadList.writeFilters(payloads, h1, version);
    }

    /**
     * Sends an int count followed by each record's timestamp as a compact long; a null collection
     * is sent as a count of 0.
     */
    static void writeClassRefs(final DataCursor h1, final Collection<ThreadRecord> filterClasses) throws IOException {
        if (filterClasses == null) {
            h1.writeInt(0);
        } else {
            h1.writeInt(filterClasses.size());
            for (ThreadRecord entry : filterClasses) {
                h1.writeCompactLong(entry.getTimestamp());
            }
        }
    }

    /**
     * The count here is a short, unlike the int count in writeClassRefs.
     */
    public static void writeFilterList(DataCursor h1, List<CallTreeNode2> filterList, int version) throws IOException {
        if (filterList == null) {
            h1.writeShort(0);
        } else {
            h1.writeShort(filterList.size());
            for (CallTreeNode2 callTreeNode2 : filterList) {
                callTreeNode2.writeHeader(h1, false);
            }
        }
    }

    @Override
    public AggregationLevel getTarget() {
        return target;
    }

    @Override
    public void setTarget(AggregationLevel target) {
        this.target = target;
    }

    @Override
    public CallTreeScope getKind() {
        return kind;
    }

    @Override
    public List<ObjectLocation> getPayloads() {
        return payloads;
    }

    /**
     * Raw List parameter: the elements are not checked to be ObjectLocation when they are stored.
     */
    @Override
    public void setPayloads(List payloads) {
        this.payloads = payloads;
    }

    @Override
    public ProfileFilters getCondition() {
        return condition;
    }

    @Override
    public Set<ThreadRecord> getFilterClasses() {
        return filterClasses;
    }

    @Override
    public TrackingRequest withCondition2(ProfileFilters condition) {
        return withCondition(condition);
    }

    @Override
    public TrackingRequest withNegatedFlag(boolean negatedFlag) {
        return withNegated(negatedFlag);
    }

    @Override
    public TrackingRequest withTrackingFilter(TrackingSet tracking) {
        return withTracking(tracking);
    }
}
