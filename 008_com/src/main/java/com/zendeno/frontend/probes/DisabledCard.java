/*
 * Shows a placeholder card for a probe that is switched off in the session settings. Its toolbar
 * action asks a yes/no question and, on yes, enables the selected probe and reapplies the
 * profiling settings.
 */
package com.zendeno.frontend.probes;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.actions.SessionSettingsAction;
import com.zendeno.frontend.cardviews.EmptyPanel;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.YesNo;

import java.awt.event.ActionEvent;

public class DisabledCard extends EmptyPanel<MainWindow> {

	/**
	 * Acts on whichever probe is selected in the host's list at the moment it is pressed, not on a
	 * probe fixed when the card was built.
	 */
	private static class EnableProbeAction extends ToolbarAction {
		private ProbeListPanel host;

		public EnableProbeAction(ProbeListPanel host) {
			this.host = host;
			putValue("SmallIcon", SessionSettingsAction.ICON);
			putValue("ShortDescription", "Enable this probe for this session");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			MainWindow w = host.getContext();
			// Nothing happens unless the session controller reports the session as configurable,
			// so the prompt is never shown otherwise.
			if (w.getSessionController().isConfigurable()) {
				ProbeItem probe = host.getProbeList().getSelectedProbe();
				if (GuiHelper.selectEnum(host, "Would you like to enable the " + probe.getName() + " probe for this session?", YesNo.YES, YesNo.NO, 3).isYes()) {
					w.getSettings2().setProbeEnabled(probe.getType(), true);
					w.applyProfilingSettings(w.getOwnerWindow(), true);
				}
			}
		}
	}

	public DisabledCard(ProbeListPanel host) {
		super(host, new EnableProbeAction(host), "This probe has been disabled in the", "session settings.", Alignment.CENTER);
		// The action starts disabled, and nothing in this card enables it again.
		getAction().setEnabled(false);
	}
}
