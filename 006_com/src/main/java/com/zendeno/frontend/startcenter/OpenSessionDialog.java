/*
 * Dialog that wraps an OpenSessionPanel, whose selection decides whether the Open button is
 * enabled and which session getDialogTitle returns. The panel is created in createButtons and
 * listened to in addListeners, and createContent only returns it, so buildDialog has to run those
 * two first. Showing the dialog reloads the sessions and disables Open, and hiding it saves any
 * pending reordering of the list.
 */
package com.zendeno.frontend.startcenter;

import com.welneria.framework.gui.OkCancelDialog;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.session.Session;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;

import javax.swing.JComponent;

public class OpenSessionDialog extends OkCancelDialog {
	private static final String DIALOG_ID = "zendeno.sessions.openDialog";
	private static final int DEFAULT_WIDTH = 500;
	private static final int DEFAULT_HEIGHT = 350;

	private FrontendFrame owner;
	private OpenSessionPanel panel;

	public OpenSessionDialog(FrontendFrame f) {
		super(f.getWindowHandle());
		owner = f;
		buildDialog();
	}

	@Override
	protected String getHelpKey() {
		return DIALOG_ID;
	}

	@Override
	protected String getDialogTitle2() {
		return "Open Session";
	}

	@Override
	protected JComponent createContent() {
		return panel;
	}

	/**
	 * Returns the panel's single selected session, or null when none or several are selected.
	 */
	public Session getDialogTitle() {
		return panel.getSelectedSession();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The panel fires an action with itself as source when a session is activated in the list,
		// and the dialog then closes through cancel.
		if (e.getSource() == panel) {
			cancel();
		} else {
			super.actionPerformed(e);
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent pce) {
		if (pce.getSource() == panel && pce.getPropertyName().equals(OpenablePanel.OPEN_ENABLED_PROPERTY)) {
			getPrimaryButton().setEnabled(((Boolean) pce.getNewValue()).booleanValue());
		} else {
			super.propertyChange(pce);
		}
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			// Reloads the sessions and resets the panel's openState, so the next single selection
			// fires the enable event again; Open stays off until then.
			panel.resetOpenState();
			getPrimaryButton().setEnabled(false);
		} else {
			panel.saveChanges();
		}
		super.setVisible(visible);
	}

	@Override
	protected int getContentWidth() {
		return DEFAULT_WIDTH;
	}

	@Override
	protected int getContentHeight() {
		return DEFAULT_HEIGHT;
	}

	@Override
	protected void createButtons() {
		super.createButtons();
		panel = new OpenSessionPanel(owner, this);
		getPrimaryButton().setText("Open");
	}

	@Override
	protected void addListeners() {
		super.addListeners();
		panel.addPropertyChangeListener(this);
	}
}
