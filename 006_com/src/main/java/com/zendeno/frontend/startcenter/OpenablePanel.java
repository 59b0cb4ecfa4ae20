/*
 * Base for start-center panels that report, through a bound property, whether an open action is
 * currently possible. Subclasses override computeOpenEnabled, and updateOpenEnabled fires the
 * property only when the value changes or when it is forced.
 */
package com.zendeno.frontend.startcenter;

import com.welneria.framework.platform.SystemUtil;
import com.zendeno.frontend.window.BaseFrame;

import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;

public abstract class OpenablePanel extends JPanel {
	public static final String OPEN_ENABLED_PROPERTY = "openEnabled";

	private BaseFrame session;
	private ActionListener listener;
	private boolean openState = false;

	protected OpenablePanel(BaseFrame frame, ActionListener l) {
		session = frame;
		listener = l;
	}

	public void updateOpenEnabled(boolean force) {
		boolean newState = computeOpenEnabled();
		if (force || newState != openState) {
			// The old value is always the negation of the new one, so the change event is never
			// dropped as equal; openState then records the last value that was sent.
			firePropertyChange(OPEN_ENABLED_PROPERTY, !newState, newState);
			openState = newState;
		}
	}

	protected BaseFrame getSession() {
		return session;
	}

	protected ActionListener getListener() {
		return listener;
	}

	protected boolean computeOpenEnabled() {
		return false;
	}

	public void resetOpenState() {
		openState = false;
	}

	protected JButton createButton(Action a) {
		JButton button = new JButton(a);
		if (SystemUtil.isMacOs()) {
			button.setIcon(null);
		}
		button.setToolTipText(null);
		return button;
	}
}
