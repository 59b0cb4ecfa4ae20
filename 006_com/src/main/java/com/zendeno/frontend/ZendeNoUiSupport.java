/*
 * Fills in the AppFramework hooks by delegating to FrontendUtil: option and message dialogs, help
 * buttons, and help on components and root panes. getWindows returns FrontendUtil.appImages,
 * getLastDirectory returns a constant string, and setLastDirectory shows help for the id it
 * receives.
 */
package com.zendeno.frontend;

import com.welneria.framework.AppFramework;
import com.welneria.framework.platform.SystemUtil;

import java.awt.Component;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JRootPane;

public class ZendeNoUiSupport extends AppFramework {
	@Override
	public Enum askOption(Component component, String message, Enum defaultOption, Enum cancelOption, int type) {
		return FrontendUtil.askEnumOption(component, message, defaultOption, cancelOption, type);
	}

	@Override
	public void showMessage(Component component, String message, int type) {
		FrontendUtil.showMessage(component, message, type);
	}

	@Override
	public JButton createButton(String helpId) {
		// The icon is FrontendUtil.defaultIcon as adapted by SystemUtil.iconForPlatform, and
		// enableButtonHelp ties the button to the help id.
		JButton button = new JButton("Help", SystemUtil.iconForPlatform(FrontendUtil.defaultIcon));
		FrontendUtil.enableButtonHelp(button, helpId);
		return button;
	}

	@Override
	public void setComponentTitle(JComponent component, String helpId) {
		FrontendUtil.enableHelp(component, helpId);
	}

	@Override
	public void setRootPaneTitle(JRootPane rootPane, String helpId) {
		FrontendUtil.enableHelpKey(rootPane, helpId);
	}

	@Override
	public List getWindows() {
		return FrontendUtil.appImages;
	}

	@Override
	public String getLastDirectory() {
		// Returns the same constant on every call; setLastDirectory does not change it.
		return "ZendeNo";
	}

	@Override
	public void setLastDirectory(String helpId) {
		FrontendUtil.showHelp(helpId);
	}

	@Override
	public String getAppName() {
		return "com/zendeno";
	}
}
