/*
 * Orders connection states by declaration and replays a view's lifecycle callbacks for the frame's
 * current state.
 */
package com.zendeno.frontend.views2;

import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.AutoUpdatable;

public enum ConnectionState {
  UNINITIALIZED,
  DISCONNECTED_AND_WAITING,
  CONNECTED_AND_WAITING,
  CONNECTED,
  DISCONNECTED,
  DETACHED;

  @SuppressWarnings("unchecked")
  public static void applyState(AutoUpdatable<SessionFrame> view) {
    ConnectionState state = view.getFrame().getMainPanel().getConnectionState();

    // The thresholds are cumulative: CONNECTED (ordinal 3) passes the first two checks, so the
    // view gets onProfilingStopped and onDataReset but not onDeactivated.
    if (state.isAtLeast(DISCONNECTED_AND_WAITING))
      view.onProfilingStopped();

    if (state.isAtLeast(CONNECTED_AND_WAITING))
      view.onDataReset();

    if (state.isAtLeast(DISCONNECTED))
      view.onDeactivated();

    if (state.isAtLeast(DETACHED))
      view.onActivated();
  }

  public boolean isAtLeast(ConnectionState other) {
    return ordinal() >= other.ordinal();
  }
}
