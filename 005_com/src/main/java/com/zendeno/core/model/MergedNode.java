/*
 * Stands for a group of profile events as one event. The member with the lowest id is the head and
 * answers every ProfileEvent query, while the other members are kept in the merged list. Equality
 * ignores ids and compares state, count value, and the parents looked up in the groupKey call
 * tree.
 */
package com.zendeno.core.model;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MergedNode implements ProfileEvent {
    private ProfileEvent head;
    /**
     * Call tree used to look up parents for equals and hashCode.
     */
    private CallTree groupKey;
    private List<ProfileEvent> merged = new ArrayList<ProfileEvent>();

    public MergedNode(ProfileEvent head, CallTree groupKey) {
        this.head = head;
        this.groupKey = groupKey;
    }

    public ProfileEvent getHead() {
        return head;
    }

    /**
     * Keeps the lowest id at the head: adding id 3 to a head with id 7 moves 7 into merged and
     * makes 3 the head. An equal id goes into merged.
     */
    public void addMerged(ProfileEvent node) {
        if (node.getId() < head.getId()) {
            merged.add(head);
            head = node;
        }
        else {
            merged.add(node);
        }
    }

    public List<ProfileEvent> getMerged() {
        return merged;
    }

    @Override
    public EventKind getState() {
        return head.getState();
    }

    @Override
    public long getId() {
        return head.getId();
    }

    @Override
    public long getDuration() {
        return head.getDuration();
    }

    @Override
    public long getEndTime() {
        return head.getEndTime();
    }

    @Override
    public long getCount() {
        return head.getCount();
    }

    @Override
    public String getLabel() {
        return head.getLabel();
    }

    @Override
    public int getCountValue() {
        return head.getCountValue();
    }

    @Override
    public long getWeight() {
        return head.getWeight();
    }

    @Override
    public long getMaxValue() {
        return head.getMaxValue();
    }

    @Override
    public long getTotal() {
        return head.getTotal();
    }

    @Override
    public boolean isRoot() {
        return head.isRoot();
    }

    @Override
    public boolean isCollapsed() {
        return head.isCollapsed();
    }

    @Override
    public boolean isUnknown() {
        return head.isUnknown();
    }

    @Override
    public List<ObjectLocation> getParents(CallTree calltree) {
        return head.getParents(calltree);
    }

    @Override
    public List<ObjectLocation> getChildren(CallTree calltree) {
        return head.getChildren(calltree);
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Ignores from and returns the head's duration.
     */
    @Override
    public long elapsedSince(long from) {
        return head.getDuration();
    }

    /**
     * Groups with different heads are still equal when state, count value and parents in groupKey
     * match; hashCode uses the same values.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        MergedNode that = (MergedNode)other;
        return that.getState() == getState() &&
               that.getCountValue() == getCountValue() &&
               that.getParents(groupKey).equals(getParents(groupKey));
    }

    @Override
    public int hashCode() {
        return Objects.hash(getState(), getCountValue(), getParents(groupKey));
    }
}
