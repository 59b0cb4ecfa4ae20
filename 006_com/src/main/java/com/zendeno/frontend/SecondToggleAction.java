/*
 * Swing action showing the status bar's error icon; triggering it calls showVmCrashWarning(false)
 * on the owning controller.
 */
package com.zendeno.frontend;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class SecondToggleAction extends AbstractAction {
	final ProfilingSessionController owner;
	SecondToggleAction(ProfilingSessionController owner){
		this.owner = owner;
		this.putValue("SmallIcon", StatusBar.errorIcon);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		this.owner.showVmCrashWarning(false);
	}
}
