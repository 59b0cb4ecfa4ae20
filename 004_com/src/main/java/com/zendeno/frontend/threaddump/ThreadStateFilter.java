/*
 * Three thread state choices for the history filter, each with a localized label looked up once
 * when the enum loads and a pair of flags telling whether alive threads, dead threads or both
 * pass.
 */
package com.zendeno.frontend.threaddump;

import static com.zendeno.frontend.FrontendMessages.getMessage;

import com.zendeno.frontend.views.toolbar.ToolbarFilter;

public enum ThreadStateFilter implements ToolbarFilter.Option {
    /**
     * ALL sets both flags, so neither live nor dead threads are left out.
     */
    ALL(getMessage("thread.history.filter.state.all"), true, true),
    ALIVE(getMessage("thread.history.filter.state.alive"), true, false),
    DEAD(getMessage("thread.history.filter.state.dead"), false, true);

    private String label;
    private boolean alive;
    private boolean dead;

    ThreadStateFilter(String label, boolean alive, boolean dead) {
        this.label = label;
        this.alive = alive;
        this.dead = dead;
    }

    @Override
    public boolean isAlive() {
        return alive;
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    @Override
    public String toString() {
        return label;
    }
}
