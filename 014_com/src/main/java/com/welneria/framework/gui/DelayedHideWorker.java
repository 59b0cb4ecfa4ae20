/*
 * Waits one second on a background thread, then in done(), which SwingWorker runs on the event
 * dispatch thread, shows the status bar's license-label tooltip and removes the window listener
 * that started it. Both steps happen only when StackedDialog.getTopDialog() returns null.
 */
package com.welneria.framework.gui;

import com.welneria.framework.gui.tooltip.TooltipInstaller;

import java.awt.event.WindowListener;

import javax.swing.SwingWorker;

class DelayedHideWorker extends SwingWorker<Object, Object> {
	final WindowListener listener;
	final TooltipActivationListener owner;

	DelayedHideWorker(TooltipActivationListener statusBar, WindowListener listener) {
		owner = statusBar;
		this.listener = listener;
	}

	@Override
    protected Object doInBackground() throws Exception {
        // Wait before showing the tooltip
        Thread.sleep(1000);
        return null;
    }

    @Override
    protected void done() {
        if (StackedDialog.getTopDialog() == null) {
            TooltipInstaller.showTooltip(owner.statusBar.licenseLabel);
            // Removing the listener makes the tooltip pop up after one qualifying activation only;
            // if a dialog is on top, the listener stays and the next activation tries again.
            owner.window.removeWindowListener(listener);
        }
    }
}
