/*
 * Orders connection states so that a later state includes every earlier one; applyConnectionState
 * uses this to notify a panel step by step.
 */
package com.zendeno.frontend.sections;

import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.stacktrace.ViewPanel;

/**
 * Some states include other states for convenient comparisons.
 */
public enum ConnectionState {
    UNINITIALIZED,

    DISCONNECTED_AND_WAITING,

    CONNECTED_AND_WAITING,

    CONNECTED,

    DISCONNECTED,

    DETACHED;


    /**
     * Notifies the panel about each state that the current connection state includes.
     */
    public static void applyConnectionState(ViewPanel<MainFrame> child) {
        ConnectionState viewType = child.getMainFrame().getSessionPanel().getConnectionState();

        // Checks run from earliest to latest state: CONNECTED triggers only attachListener and
        // onShow, DETACHED triggers all four calls, and UNINITIALIZED triggers none.
        if (viewType.includes(ConnectionState.DISCONNECTED_AND_WAITING)) {
            child.attachListener();
        }

        if (viewType.includes(ConnectionState.CONNECTED_AND_WAITING)) {
            child.onShow();
        }

        if (viewType.includes(ConnectionState.DISCONNECTED)) {
            child.resetCursor();
        }

        if (viewType.includes(ConnectionState.DETACHED)) {
            child.onHide();
        }
    }

    public boolean includes(ConnectionState other) {
        // Relies on declaration order, so reordering the constants changes which states include
        // which.
        return ordinal() >= other.ordinal();
    }
}
