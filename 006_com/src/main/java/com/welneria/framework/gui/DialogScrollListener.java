/*
 * Window listener that calls the error dialog's getDialogTitle on every open and activation, so a
 * stack trace set earlier gets its pending scroll.
 */
package com.welneria.framework.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogScrollListener extends WindowAdapter {
	final ErrorDialog dialog;

	DialogScrollListener(ErrorDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void windowOpened(WindowEvent windowEvent) {
		dialog.getDialogTitle();
	}

	@Override
	public void windowActivated(WindowEvent windowEvent) {
		dialog.getDialogTitle();
	}
}
