/*
 * Views that can switch between live data and a paused state, exposing the actions for marking
 * current values and removing the mark.
 */
package com.zendeno.frontend.recordedobjects;

import com.zendeno.frontend.recordedobjects.actions.MarkCurrentValuesAction;
import com.zendeno.frontend.recordedobjects.actions.RemoveMarkAction;

public interface LivenessAware
{
  void setLive(boolean live);

  MarkCurrentValuesAction getModeAction();

  RemoveMarkAction getSnapshotAction();
}
