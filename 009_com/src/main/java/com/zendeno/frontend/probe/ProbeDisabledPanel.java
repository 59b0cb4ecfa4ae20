/*
 * Shows a centered message with a button that enables the disabled probe for the current session.
 * Clicking it does nothing unless the session controller is connected. Otherwise it asks for
 * confirmation, switches the probe on in the session configuration by its id, and reapplies the
 * frame's current selection so the views reflect the change.
 */
package com.zendeno.frontend.probe;

import com.welneria.framework.gui.ButtonSpec;
import com.welneria.framework.gui.MessageOption;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.icons.Icons;
import com.zendeno.frontend.statistics.CalculatePanel;

import java.awt.event.ActionEvent;

public class ProbeDisabledPanel extends CalculatePanel<FrontendFrame> {
  public ProbeDisabledPanel(DetailView frontend) {
    super(frontend, new ProbeDisabledPanel.EnableProbeAction(frontend), com.zendeno.frontend.probes2.ProbeMessages.getString("press.probe.disabled.label", new Object[]{"*"}), CalculatePanel.Alignment.CENTER);
    // The action's button is created disabled here, so it cannot be clicked in this state.
    this.getControl().setEnabled(false);
  }

  private static class EnableProbeAction extends ButtonSpec {
    private DetailView session;

    public EnableProbeAction(DetailView session) {
      this.session = session;
      this.putValue("SmallIcon", Icons.ENABLE_PROBE);
      this.putValue("ShortDescription", com.zendeno.frontend.probes2.ProbeMessages.getString("enable.probe.for.session.description"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      FrontendFrame frame = (FrontendFrame)this.session.getParentFrame();
      // A disconnected session has no configuration to change, so the click is ignored without any
      // message.
      if (frame.getSessionController().isConnected()) {
        DetailRequest config = this.session.getConfig();
        // The dialog names the probe through the configuration's title and returns true only for
        // the YES option.
        boolean confirmed = Resources.showConfirmDialog(this.session, com.zendeno.frontend.FrontendMessages.getMessage("confirm.configuration.change.alert"), com.zendeno.frontend.probes2.ProbeMessages.getString("enable.probe.0.message", new Object[]{config.getTitle()}), MessageOption.YES, MessageOption.NO, 3).isConfirmed();
        if (confirmed) {
          frame.getSessionConf().setProbeEnabled(config.getProbeId(), true);
          // Reapplying the unchanged selection with the flag set rebuilds what the frame shows for
          // it, now with the probe enabled.
          frame.applySelection(frame.getSelection(), true);
        }

      }
    }
  }
}
