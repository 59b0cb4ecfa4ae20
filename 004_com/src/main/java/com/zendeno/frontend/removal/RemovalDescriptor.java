/*
 * Bundles the removed-node list with the path filter options. The no-argument constructor gives an
 * empty list and default options, so isEmpty is then true.
 */
package com.zendeno.frontend.removal;

import com.zendeno.core.comm.request.PathFilterMode;

import java.util.Collections;
import java.util.List;

/**
 * A list of removed nodes together with the {@link PathFilterMode} options.
 */
public class RemovalDescriptor {

    private List<RemovedNode> removedNodes;
    private PathFilterMode options;

    public RemovalDescriptor() {
        this(Collections.<RemovedNode> emptyList(), new PathFilterMode());
    }

    public RemovalDescriptor(List<RemovedNode> removedNodes, PathFilterMode options) {
        this.removedNodes = removedNodes;
        this.options = options;
    }

    public List<RemovedNode> getRemovedNodes() {
        return removedNodes;
    }

    public PathFilterMode getOptions() {
        return options;
    }

    /**
     * Empty means there are no removed nodes, whatever the options hold.
     */
    public boolean isEmpty() {
        return removedNodes.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        RemovalDescriptor that = (RemovalDescriptor) o;
        // Equality and hashCode depend only on the node list, so two descriptors with equal lists
        // but different options are equal.
        if (!removedNodes.equals(that.removedNodes))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        return removedNodes.hashCode();
    }

}
