package com.zendeno.core.heap2;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A tree of reference paths: each node holds one step, and paths that start with the same steps
 * share their nodes. The root holds no step (null).
 */
public class ReferencePath<T> {
    private final T value;
    private final List<ReferencePath<T>> children = new ArrayList<>();

    public ReferencePath(T value) {
        this.value = value;
    }

    /**
     * Returns the child node for the step, adding it when this node has no child with an equal
     * step yet, so that a path can be continued from the returned node.
     */
    public ReferencePath<T> append(T step) {
        for (ReferencePath<T> child : children) {
            if (Objects.equals(child.value, step)) {
                return child;
            }
        }
        ReferencePath<T> child = new ReferencePath<>(step);
        children.add(child);
        return child;
    }
}
