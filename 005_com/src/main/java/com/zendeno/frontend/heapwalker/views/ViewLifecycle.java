/*
 * Callbacks a view receives when refreshed, activated or deactivated.
 */
package com.zendeno.frontend.heapwalker.views;

public interface ViewLifecycle {
    void onRefresh();
    void onActivate();
    void onDeactivate();
}
