package com.zendeno.frontend.condition;

/**
 * Receives notifications from filter input panels.
 */
public interface FilterChangeListener {

    /**
     * Called when the user confirms a filter input.
     */
    void onFilterChanged();
}
