/*
 * Window listener that starts a DelayedHideWorker on each activation, passing itself as the owner
 * and as the listener that the worker removes.
 */
package com.welneria.framework.gui;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class TooltipActivationListener extends WindowAdapter {
	final StatusBar statusBar;
	final Window window;

	TooltipActivationListener(StatusBar statusBar, Window window2) {
		this.statusBar = statusBar;
		window = window2;
	}

	@Override
	public void windowActivated(WindowEvent e) {
	    new DelayedHideWorker(this, this).execute();
	}
}
