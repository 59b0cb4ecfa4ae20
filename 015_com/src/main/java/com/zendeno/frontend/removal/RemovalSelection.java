/*
 * Holds a list of removed nodes together with the profile filter options that go with them; the
 * no-argument constructor gives an empty list with default filters.
 */
package com.zendeno.frontend.removal;

import com.zendeno.core.calltree.request.ProfileFilters;

import java.util.Collections;
import java.util.List;

public class RemovalSelection {
    private List<RemovedNode> nodes;
    private ProfileFilters options;

    public RemovalSelection() {
        this(Collections.<RemovedNode>emptyList(), new ProfileFilters());
    }

    public RemovalSelection(List<RemovedNode> nodes, ProfileFilters options) {
        this.nodes = nodes;
        this.options = options;
    }

    public List<RemovedNode> getNodes() {
        return nodes;
    }

    public ProfileFilters getOptions() {
        return options;
    }

    public boolean isEmpty() {
        return nodes.isEmpty();
    }

    /**
     * Equality and the hash code look only at the node list, so two selections with the same nodes
     * but different options are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RemovalSelection that = (RemovalSelection) o;
        if (!nodes.equals(that.nodes)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return nodes.hashCode();
    }
}
