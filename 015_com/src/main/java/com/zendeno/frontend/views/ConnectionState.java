package com.zendeno.frontend.views;

import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.framework.view.GraphContainer;

/**
 * Connection states, ordered so that a later state includes the earlier ones.
 */
public enum ConnectionState {
	/**
	 * Declaration order matters: isAtLeast compares ordinals, so reordering changes which
	 * callbacks run.
	 */
	UNINITIALIZED,
	DISCONNECTED_AND_WAITING,
	CONNECTED_AND_WAITING,
	CONNECTED,
	DISCONNECTED,
	DETACHED;

	/** Calls the view's callbacks for each state that the workspace has reached. */
	public static void dispatchLifecycle(GraphContainer<FrontendContext> view) {
		ConnectionState connectionState = view.getContext().getWorkspace().getState();
		if (connectionState.isAtLeast(DISCONNECTED_AND_WAITING)) {
			view.onDisconnectedWait();
		}
		if (connectionState.isAtLeast(CONNECTED_AND_WAITING)) {
			view.onConnectedWait();
		}
		// CONNECTED is never checked. A view in CONNECTED state gets only the two waiting
		// callbacks.
		if (connectionState.isAtLeast(DISCONNECTED)) {
			view.onDisconnectedState();
		}
		if (connectionState.isAtLeast(DETACHED)) {
			view.onDetachedState();
		}
	}
	
	/**
	 * Compares declaration positions. For example, DETACHED.isAtLeast(CONNECTED) is true because 5
	 * >= 3.
	 */
	public boolean isAtLeast(ConnectionState that) {
		return ordinal() >= that.ordinal();
	}
}
