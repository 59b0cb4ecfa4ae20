/*
 * Three-step lifecycle that a view implements: activate, deactivate and refresh.
 */
package com.zendeno.frontend.heapwalker2;

public interface ViewLifecycle
{
    void activate();

    void deactivate();

    void refresh();
}
