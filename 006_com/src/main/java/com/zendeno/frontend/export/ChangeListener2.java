/*
 * Callback that ViewFilterPanel calls on each listener after it commits a changed filter text.
 */
package com.zendeno.frontend.export;

public interface ChangeListener2 {
    void onFilterChanged();
}
