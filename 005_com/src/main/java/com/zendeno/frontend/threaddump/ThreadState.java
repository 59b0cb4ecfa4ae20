/*
 * The two states offered by the thread history filter, each shown by its localized label.
 */
package com.zendeno.frontend.threaddump;

import com.zendeno.frontend.timeline.sorting.FilterCriterion;

public enum ThreadState implements FilterCriterion {

    ALIVE(Messages2.getString("thread.history.filter.state.alive")),
    DEAD(Messages2.getString("thread.history.filter.state.dead"));

    private final String label;

    ThreadState(String label) {
        this.label = label;
    }

    /**
     * ALIVE accepts only a zero count and DEAD only a non-zero count; neither accepts both.
     */
    @Override
    public boolean acceptsZeroCount() {
        return this == ALIVE;
    }

    @Override
    public boolean acceptsNonZeroCount() {
        return this == DEAD;
    }

    @Override
    public String toString() {
        return label;
    }
}
