/*
 * Toolbar action behind the disabled card's button. While the session is running it asks the user
 * whether to enable the card's probe. On yes it marks the probe enabled by type id and reapplies
 * the profiling settings to the session window.
 */
package com.zendeno.frontend.probe;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.YesNo;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.actions.SessionSettingsAction;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

class EnableProbeAction extends ToolbarAction {

  private ProbeCard view;

  public EnableProbeAction(ProbeCard view) {
    this.view = view;
    putValue(SMALL_ICON, SessionSettingsAction.smallIcon);
    putValue(SHORT_DESCRIPTION, "Enable this probe for this session");
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    FrontendFrame session = (FrontendFrame) view.getSession();
    // Nothing happens and no dialog appears unless the session is running.
    if (!session.getSessionControl().isRunning()) {
      return;
    }

    ProbeSettings probe = view.getProbe();
    YesNo answer = (YesNo) FrontendUtil.askEnumOption(view,
        "Would you like to enable the " + probe.getName() +
        " probe for this session?", YesNo.YES, YesNo.NO, JOptionPane.QUESTION_MESSAGE);

    if (answer.isYes()) {
      // Enabling is keyed by the probe's numeric type id, not by its string key.
      session.getSession2().setProbeEnabled(probe.getTypeId(), true);
      session.applyProfilingSettings(session.getWindowHandle(), true);
    }
  }
}
