package com.welneria.framework.gui.treemap;

/**
 * The depth of a tree map node: the number of levels between it and the root of its tree.
 */
public class DepthValue {
    private final int depth;

    public DepthValue(int depth) {
        this.depth = depth;
    }

    public double getValue() {
        return depth;
    }

    @Override
    public String toString() {
        return String.valueOf(depth);
    }
}
