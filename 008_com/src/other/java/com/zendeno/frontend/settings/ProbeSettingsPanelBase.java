/*
 * Base for settings dialogs that edit a FilterSettings session and add a confirm button to the
 * standard buttons. createButtons wires that button to an action whose confirm path invalidates
 * the configuration manager and then calls onConfirm, and whose cancel path calls onCancel;
 * subclasses override these two hooks. getActivePanel lets child pages address this dialog while
 * it is visible, or its owner dialog while it is hidden.
 */
package com.zendeno.frontend.settings;

import com.sylanex.ui.util.DialogActions;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.window.BaseWindow;
import com.zendeno.config.ConfigManager;
import com.zendeno.model.FilterSettings;
import com.zendeno.model.SettingsHolder;
import com.welneria.framework.gui.BaseFrame;
import com.sylanex.widgets.EditorAction;
import com.welneria.framework.gui.BaseDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A base class for session settings dialogs with confirm and cancel actions. 
 */
abstract public class ProbeSettingsPanelBase extends EditorAction implements SettingsHolder {
	private static final int DEFAULT_WIDTH = 700;
	private static final int DEFAULT_HEIGHT = 700;
	
	/**
	 * Supplies the view action for the confirm button; pages read it to check whether a session is
	 * connected.
	 */
	private BaseWindow model;
	private FilterSettings session;
	private JButton okButton;
	private Action buttonAction;

	protected ProbeSettingsPanelBase(BaseFrame parent, BaseWindow model) {
		super(parent);
		this.model = model;
	}

	protected ProbeSettingsPanelBase(BaseDialog parent, BaseWindow controller) {
		super(parent);
		this.model = controller;
	}

	public boolean isLocked() {
		return false;
	}
	
	public void setSession(FilterSettings session) {
		// The ready flag is cleared before the new session is stored.
		setReady(false);
		this.session = session;
	}

	@Override
	public FilterSettings getSettings2() {
		return this.session;
	}

	public Action getButtonAction() {
		return buttonAction;
	}

	public BaseWindow getModel() {
		return model;
	}

	@Override
	protected void createButtons() {
		super.createButtons();

		// Assigned only here, so getButtonAction returns null until createButtons has run.
		buttonAction = new DialogActions(model.getViewAction(), new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The configuration is invalidated before the onConfirm hook runs.
				ConfigManager.getInstance().invalidate();
				onConfirm();
			}
		}, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onCancel();
			}
		}, null);
		// addButtons depends on this having run first, because okButton is assigned only here.
		okButton = new JButton(buttonAction);
		okButton.setMnemonic('G');
		// Removes any icon taken from the action.
		okButton.setIcon(null);
	}
	
	@Override
	protected void enableHelp() {
		super.enableHelp();
		GuiHelper.enableHelp(this, getHelpTopic());
	}
	
	@Override
	protected void addButtons(JPanel buttonContainer) {
		super.addButtons(buttonContainer);
		// Tagged left and joined to the "buttons" height group, so it matches the height of the
		// other buttons.
		buttonContainer.add(okButton, "tag left, sgy buttons");
	}	
	
	@Override
	protected int getDefaultWidth() {
		return DEFAULT_WIDTH;
	}

	@Override
	protected int getDefaultHeight() {
		return DEFAULT_HEIGHT;
	}	

	/**
	 * Called when the user confirms the settings.
	 */
	protected void onConfirm() {
	}

	/**
	 * Called when the user cancels the settings.
	 */
	protected void onCancel() {
	}

	public BaseDialog getActivePanel() {
		// When hidden, the owner is returned; it must be a BaseDialog or the cast throws
		// ClassCastException.
		return (BaseDialog) (this.isVisible() ? this : getOwnerDialog());
	}

}
