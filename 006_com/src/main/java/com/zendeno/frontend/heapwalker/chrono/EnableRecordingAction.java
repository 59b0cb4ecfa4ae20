/*
 * Link action that forwards a click to the ChronoDisabledPanel's enableRecording and reuses that
 * panel's icon.
 */
package com.zendeno.frontend.heapwalker.chrono;

import com.welneria.framework.gui.ToolbarAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class EnableRecordingAction extends ToolbarAction
{
  final ChronoDisabledPanel owner;

  EnableRecordingAction(ChronoDisabledPanel panel)
  {
    owner = panel;
    putValue(Action.SMALL_ICON, ChronoDisabledPanel.ICON);
    putValue(Action.SHORT_DESCRIPTION, "Enable allocation call stack recording for this session");
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    owner.enableRecording();
  }
}
