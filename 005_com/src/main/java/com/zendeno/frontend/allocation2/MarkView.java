package com.zendeno.frontend.allocation2;

import com.zendeno.frontend.actions2.MarkCurrentValuesAction;
import com.zendeno.frontend.actions2.RemoveMarkAction;

/**
 * View that can switch live mode and exposes its mark actions.
 */
public interface MarkView {
  void setLiveMode(boolean live);

  /** Sets the mark at the current values, or removes it when reset is true. */
  void updateMark(boolean reset);

  MarkCurrentValuesAction getGroupAction();

  RemoveMarkAction getLiveObjectsAction();
}
