/*
 * Abstract action that starts disabled and, when fired, shows a wait cursor, hands itself to the
 * panel's executeAction on a new thread, then restores the default cursor.
 */
package com.zendeno.frontend.E.A.actions;

import java.awt.Cursor;
import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

public abstract class LayoutAction extends FrontendAction {
	public LayoutAction(GraphPanel frontend) {
		super(frontend);
		setEnabled(false);
	}
	
	public LayoutAction() {
		setEnabled(false);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		frontend.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
		Thread thread = new Thread() {
			@Override
			public void run() {
				frontend.executeAction(LayoutAction.this);
				
				// The cursor reset is queued on the Swing event thread because this code runs on
				// the background thread.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						frontend.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					}
				});
			}
		};
		thread.start();
	}

    public boolean isAsync() {
		return false;
	}
}
