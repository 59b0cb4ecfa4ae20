/*
 * Thread-state filter with two choices, each covering one state: ALIVE covers live threads and
 * DEAD covers dead ones. toString returns the localized label shown in the filter combo.
 */
package com.zendeno.frontend.threaddump;

import com.zendeno.frontend.sections.common.history.StateFilter;

public enum ThreadStateFilter implements StateFilter {
    ALIVE(Messages.getString("thread.history.filter.state.alive")),
    DEAD(Messages.getString("thread.history.filter.state.dead"));

    private final String label;

    ThreadStateFilter(String label) {
        this.label = label;
    }

    @Override
    public boolean includesAlive() {
        return this == ALIVE;
    }

    @Override
    public boolean includesDead() {
        return this == DEAD;
    }

    @Override
    public String toString() {
        return label;
    }
}
