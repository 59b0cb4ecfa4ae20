/*
 * Shows a labeled button saying the probe is disabled. When connected, its action asks for
 * confirmation, then enables the probe in the session configuration and reapplies the settings.
 */
package com.zendeno.frontend.probes2;

import com.welneria.framework.gui.ConfirmChoice3;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.recordings.SessionSettingsAction;

import java.awt.event.ActionEvent;

public class ProbeCardPanel extends com.zendeno.frontend.d.display.LabeledButtonPanel<com.zendeno.frontend.FrontendContext> {

	public ProbeCardPanel(ProbePanel session) {
		super(session, new EnableProbeAction(session),
				ProbeMessages.getString("press.probe.disabled.prefix"),
				ProbeMessages.getString("press.probe.disabled.suffix"),
				LabelAlignment.CENTER);
		// The action starts disabled, so clicks do nothing until it is enabled.
		getAction().setEnabled(false);
	}

	private static class EnableProbeAction extends ToolbarAction {
		private ProbePanel session;

		public EnableProbeAction(ProbePanel session) {
			this.session = session;
			putValue(SMALL_ICON, SessionSettingsAction.smallIcon);
			putValue(SHORT_DESCRIPTION, ProbeMessages.getString("enable.probe.for.session.description"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			com.zendeno.frontend.FrontendContext ctx = (com.zendeno.frontend.FrontendContext) session.getContext();
			if(!ctx.getEventBus().isConnected()) {
				return;
			}
			ProbeModel model = session.getProbeModel();
			ConfirmChoice3 selection = com.zendeno.frontend.Dialogs.showEnumDialog(session, 
					FrontendMessages.getMessage("confirm.configuration.change.alert"),
					ProbeMessages.getString("enable.probe.0.message", new Object[]{model.getName()}),
					ConfirmChoice3.YES, ConfirmChoice3.NO, 3);

			if(selection.isAffirmative()) {
				ctx.getSessionConf().setProbeEnabled(model.getId(), true);
				ctx.applySettings(ctx.getSettings(), true);
			}
		}
	}
}
