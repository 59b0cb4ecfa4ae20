/*
 * Callback pair notified when a filter value is added or removed.
 */
package com.zendeno.settings;

public interface FilterListener {

    void onFilterAdded(FilterEvent e);

    void onFilterRemoved(FilterEvent e);

}
