/*
 * Callbacks through which the navigator and sort panel notify the view that created them.
 */
package com.zendeno.frontend.heap.fields;

public interface NavigationListener {
    void updateNavigation();
    void showInstance();
    void onSortChanged();
}
