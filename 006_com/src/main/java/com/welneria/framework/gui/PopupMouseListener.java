/*
 * Forwards every press, release and click to the list's popup handling, and also calls
 * initDelegate on a left-button double click.
 */
package com.welneria.framework.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PopupMouseListener extends MouseAdapter {
	final PopupListBase owner;

	PopupMouseListener(PopupListBase x) {
		owner = x;
	}

	public void mousePressed(MouseEvent e) {
		owner.handlePopupTrigger(e);
	}

	public void mouseReleased(MouseEvent e) {
		owner.handlePopupTrigger(e);
	}

	public void mouseClicked(MouseEvent e) {
		owner.handlePopupTrigger(e);
		if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
			owner.initDelegate();
		}
	}
}
