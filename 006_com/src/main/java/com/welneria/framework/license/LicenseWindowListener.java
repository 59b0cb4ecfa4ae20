/*
 * Window listener for the frame wrapper. Closing the window goes through the dialog's cancel path,
 * so the window closes only if the license panel confirms, and activating it refocuses the panel's
 * active field.
 */
package com.welneria.framework.license;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class LicenseWindowListener extends WindowAdapter {
	
	final LicenseFrameWrapper owner;
	
	LicenseWindowListener(LicenseFrameWrapper owner) {
		this.owner = owner;
	}
	
	@Override
	public void windowClosing(WindowEvent e) {
		owner.dialog.onCancel();
	}
	
	@Override
	public void windowActivated(WindowEvent e) {
		owner.dialog.getLicense().focusActiveField();
	}
}
