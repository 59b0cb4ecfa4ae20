/*
 * Callback that receives a SessionEvent describing a state change.
 */
package com.zendeno.core.profile;

public interface SeriesLabel {
  void onStateChanged(SessionEvent type);
}
