package com.zendeno.frontend.sessionsettings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 *  action listener for jre config button of {@link JreSelectorPanel}
 */
class ConfigureJresListener implements ActionListener {

	/**
	 * Forwards each press of the configure button to the panel's showConfigureDialog.
	 */
	final JreSelectorPanel owner;
	
	ConfigureJresListener(JreSelectorPanel owner) {
		this.owner = owner;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		owner.showConfigureDialog();
	}
}
