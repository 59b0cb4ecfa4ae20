/*
 * Toolbar action that asks whether to enable event recording for the panel's probe. On yes, it
 * sets record-events in that probe's configuration and reapplies the profiling settings.
 */
package com.zendeno.frontend.events.actions2;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.YesNo;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.actions.SessionSettingsAction;
import com.zendeno.frontend.events.ThreadPanel;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JOptionPane;

public class RecordEventsAction extends ToolbarAction {
  private ThreadPanel view;

  public RecordEventsAction(ThreadPanel view) {
    this.view = view;
    putValue(Action.NAME, "Record Events");
    putValue(Action.SHORT_DESCRIPTION, "Switch on event recording for this probe");
    putValue(Action.SMALL_ICON, SessionSettingsAction.smallIcon);
  }

  /**
   * Finds the probe configuration by the detail view node's key. The flag is set before
   * applyProfilingSettings is called, so the applied settings include it, and answering no changes
   * nothing.
   */
  @Override
  public void actionPerformed(ActionEvent event) {
    FrontendFrame frame = (FrontendFrame) view.getSession();
    YesNo choice = (YesNo) FrontendUtil.askEnumOption(frame.getWindowHandle(),
        "Would you like to enable event recording for this probe?",
        YesNo.YES, YesNo.NO, JOptionPane.QUESTION_MESSAGE);
    if (choice.isYes()) {
      String probeKey = view.getDetailView().getNode().getKey();
      frame.getSession2().getProbeConfig(probeKey).setRecordEvents(true);
      frame.applyProfilingSettings(view.getHostWindow(), true);
    }
  }
}
