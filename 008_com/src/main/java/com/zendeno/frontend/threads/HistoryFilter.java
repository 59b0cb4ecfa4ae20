/*
 * Three fixed filter choices for the thread history. Each maps whether alive and dead threads are
 * shown onto the zero and positive checks of VisibilityFilter, and toString returns its label.
 */
package com.zendeno.frontend.threads;

import com.zendeno.frontend.timing.VisibilityFilter;

public enum HistoryFilter implements VisibilityFilter {

    ALL("Both alive and dead ", true, true),
    ALIVE("Alive only", true, false),
    DEAD("Dead only", false, true);

    private String label;
    private boolean includesAlive;
    private boolean includesDead;
    
    private HistoryFilter(String label, boolean includesAlive, boolean includesDead) {
        this.label = label;
        this.includesAlive = includesAlive;
        this.includesDead = includesDead;
    }

    /**
     * Alive threads count as the zero case, so ALL and ALIVE accept it and DEAD does not.
     */
    @Override
    public boolean acceptsZero() {
        return includesAlive;
    }

    /**
     * Dead threads count as the positive case, so ALL and DEAD accept it.
     */
    @Override
    public boolean acceptsPositive() {
        return includesDead;
    }

    @Override
    public String toString() {
        return label;
    }
}
