/*
 * Fires once after the delay set by setDelay, because repeats are off.
 */
package com.welneria.framework.gui.hover;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TreeHoverTimerListener implements ActionListener {
	final TreeHover owner;
	
	TreeHoverTimerListener(TreeHover owner) {
		this.owner = owner;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		owner.dismiss();
		// Relies on popupSize and padding already computed by updatePadding for hoverRow.
		owner.showPopup();
	}
}
