/*
 * Runs when its action event fires: hides the current popup, then shows a new one only if the
 * owner's row and column are both set, not -1.
 */
package com.welneria.framework.gui.hover;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ControllerActionListener implements ActionListener {
	final TableHoverController owner;
	
	ControllerActionListener(TableHoverController owner) {
		this.owner = owner;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		owner.dismiss();

		if (owner.row == -1 || owner.column == -1) {
			return;
		}

		owner.showPopup();
	}
}
