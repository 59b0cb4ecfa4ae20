/*
 * Base class for view settings dialogs, built as a Page on a frame's window handle. Showing the
 * dialog first reloads the subclass's controls from its model. cancel closes the dialog only when
 * applyChanges accepts the input, so closing also saves. layoutContent attaches the subclass's
 * help key to the root pane, and createSection builds boxed radio button groups.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.Page;
import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.session.view.ViewBase;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.window.BaseFrame;

import javax.swing.JPanel;

public abstract class ViewSettingsDialogBase extends Page {
	private BaseFrame settingsHost;

	public ViewSettingsDialogBase(BaseFrame host) {
		super(host.getWindowHandle());
		settingsHost = host;
	}

	public void setVisible(boolean visible) {
		if (visible) {
			// Loaded before super.setVisible, so the controls hold the model's current values when
			// the dialog appears.
			loadFromModel();
		}
		super.setVisible(visible);
	}

	public abstract ViewBase onShown();

	protected abstract void loadFromModel();

	protected abstract boolean applyChanges();

	protected String getDialogTitle2() {
		return "View settings";
	}

	protected BaseFrame getSettingsHost() {
		return settingsHost;
	}

	// the dialog only closes when the entered values could be applied
	protected void cancel() {
		// Closing therefore also saves the settings. A false result, such as
		// CallGraphSettingsDialog rejecting an unparseable threshold, leaves the dialog open.
		if (applyChanges()) {
			super.cancel();
		}
	}

	@Override
	protected void layoutContent() {
		super.layoutContent();
		// getHelpKey is called during layout, so a subclass's key must already be available here;
		// the subclasses shown return static constants.
		FrontendUtil.enableHelp(getRootPane(), getHelpKey());
	}

	protected int getContentWidth() {
		return POSITION_X;
	}

	protected int getContentHeight() {
		return POSITION_Y;
	}

	protected JPanel createSection(String title, RadioButtonGroup buttons) {
		// The primary and secondary variants differ only in the style number passed to
		// createBoxPanel.
		return buildSection(title, buttons, 0);
	}

	protected JPanel createSecondarySection(String title, RadioButtonGroup buttons) {
		return buildSection(title, buttons, 1);
	}

	private JPanel buildSection(String title, RadioButtonGroup buttons, int style) {
		JPanel panel = createBoxPanel(title, style);
		buttons.addAllTo(panel);
		return panel;
	}


	/**
	 * Sizes that getContentWidth and getContentHeight return (negative: a minimum), which subclasses can override.
	 */
	private static final int POSITION_X = -350;
	private static final int POSITION_Y = -400;
}
