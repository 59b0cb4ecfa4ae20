/*
 * Dialog that hosts an AttachSourcePanel for attaching to a running JVM and exposes the chosen
 * settings, source type and target once it closes. The owning session frame serves as both
 * profiler window and settings holder for the panel. The dialog listens to the panel for actions
 * and for the openEnabled property, which drives the Open button. Showing the dialog resets the
 * panel and disables Open until the panel enables it again.
 */
package com.zendeno.frontend.attach;

import com.welneria.framework.gui.AbstractDialog;
import com.zendeno.attach.JvmDescriptor;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.session.SessionStartType;
import com.zendeno.settings.SessionConfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class AttachDialog extends AbstractDialog implements ActionListener {
	private AttachSourcePanel attachPanel;
	private SessionFrame owner;

	public AttachDialog(SessionFrame owner) {
		super(owner.getFrame());
		this.owner = owner;
		initialize();
	}

	public SessionStartType getSourceType() {
		return attachPanel.getSourceType();
	}

	public SessionConfig getSettings() {
		return attachPanel.createSettings();
	}

	protected String getDialogTitle() {
		return "Attach To Running JVM";
	}

	protected void createButtons() {
		super.createButtons();
		// The other overridden hooks dereference attachPanel, so it must be created here before
		// they run.
		attachPanel = new AttachSourcePanel(owner, this, owner, false);
		getOkButton().setText("Open");
	}

	protected void buildLayout() {
		super.buildLayout();
		// Open stays disabled until the panel fires openEnabled as true.
		getOkButton().setEnabled(false);
	}

	protected void addListeners() {
		super.addListeners();
		attachPanel.addPropertyChangeListener(this);
	}

	protected void addExtraButtons(JPanel buttonPanel) {
		super.addExtraButtons(buttonPanel);
		attachPanel.setButtonPanel(buttonPanel);
	}

	protected JComponent getContentComponent() {
		return attachPanel;
	}

	public void actionPerformed(ActionEvent e) {
		// An action fired by the panel itself counts as pressing Open, and it still passes through
		// the input check in performOk.
		if (e.getSource() == attachPanel) {
			performOk();
		} else {
			super.actionPerformed(e);
		}
	}

	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getSource() == attachPanel && evt.getPropertyName().equals("openEnabled")) {
			// The new value is unboxed as a Boolean, so the panel must send a non-null Boolean.
			getOkButton().setEnabled((Boolean) evt.getNewValue());
		} else {
			super.propertyChange(evt);
		}
	}

	public void setVisible(boolean b) {
		if (b) {
			// Each time the dialog is shown, the previous choice is cleared and Open is disabled
			// again.
			attachPanel.reset();
			getOkButton().setEnabled(false);
		}
		// These run both when the dialog is shown and when it is hidden, always before the base
		// class changes visibility.
		attachPanel.setShowing(b);
		attachPanel.setBusy(false);
		super.setVisible(b);
	}

	protected int getDefaultWidth() {
		return 600;
	}

	protected int getDefaultHeight() {
		return 500;
	}

	public JvmDescriptor getAttachTarget() {
		// A cancelled dialog reports no target.
		return isCancelled() ? null : attachPanel.getAttachTarget();
	}

	protected void performOk()
	{
		// With invalid input the base performOk is skipped and the dialog stays open.
		if (attachPanel.isInputValid())
			super.performOk();
	}
}
