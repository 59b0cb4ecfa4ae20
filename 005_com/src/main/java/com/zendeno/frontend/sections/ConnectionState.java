/*
 * Ordered connection states. Their declaration order drives isAtLeast, which applyState uses to
 * call a view's lifecycle methods cumulatively, up to the session panel's current state.
 */
package com.zendeno.frontend.sections;

import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.ui.view.AbstractView;

public enum ConnectionState {
    UNINITIALIZED, DISCONNECTED_AND_WAITING, CONNECTED_AND_WAITING, CONNECTED, DISCONNECTED, DETACHED,
    ;

    public static void applyState(AbstractView<FrontendContext> abstractView) {
        ConnectionState state = abstractView.getOwner().getSessionPanel().getState();
        // The checks add up. For DISCONNECTED a view is registered, activated and has its cursor
        // reset, but is not deactivated. UNINITIALIZED triggers none of them.
        if (state.isAtLeast(DISCONNECTED_AND_WAITING)) {
            abstractView.registerView();
        }
        if (state.isAtLeast(CONNECTED_AND_WAITING)) {
            abstractView.onActivate();
        }
        if (state.isAtLeast(DISCONNECTED)) {
            abstractView.resetCursor();
        }
        if (state.isAtLeast(DETACHED)) {
            abstractView.onDeactivate();
        }
    }

    public boolean isAtLeast(ConnectionState state) {
        // This compares ordinals, so reordering the constants changes every comparison.
        return this.ordinal() >= state.ordinal();
    }
}
