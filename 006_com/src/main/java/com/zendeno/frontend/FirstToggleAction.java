/*
 * Swing action showing the status bar's warning icon; triggering it calls showVmExitWarning(false)
 * on the owning controller.
 */
package com.zendeno.frontend;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class FirstToggleAction extends AbstractAction {
	final ProfilingSessionController owner;
	FirstToggleAction(ProfilingSessionController owner){
		this.owner = owner;
		this.putValue("SmallIcon", StatusBar.warningIcon);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		this.owner.showVmExitWarning(false);
	}
}
