package com.zendeno.core.util.intsets;

/**
 * A set of heap item indices that inspections test objects against.
 */
public interface IntMatcher {

    boolean contains(int index);

    void add(int index);

    /**
     * Marks the index and tells whether it was not marked before, so a walk that follows only
     * selected indices visits each one once.
     */
    default boolean isSelected(int index) {
        if (contains(index)) {
            return false;
        }
        add(index);
        return true;
    }
}
