/*
 * Implements DialogService by passing each enum prompt, tip and help request straight to static
 * helpers on FrontendApplication, and keeps no state of its own.
 */
package com.zendeno.frontend;

import com.app.core.DialogService;
import com.app.core.PlatformInfo;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JRootPane;

import net.sf.retrotranslator.runtime.java.lang.Enum_;

public class HelpSupport extends DialogService {
	public <E extends Enum_<E>> E pickEnumValue(Component parent, String message, E defaultValue, E fallbackValue, int buttonCount)
	{
		return FrontendApplication.pickEnumValue(parent, message, defaultValue, fallbackValue, buttonCount);
	}

	public void showTip(Component parent, String preferencesKey, int defaultMillis) {
		FrontendApplication.showTip(parent, preferencesKey, defaultMillis);
	}

	/**
	 * The button is labelled "Help" and carries the icon PlatformInfo returns for
	 * FrontendApplication.emptyIcon; helpId is then passed to attachHelp.
	 */
	public JButton createHelpButton(String helpId) {
		JButton button = new JButton("Help", PlatformInfo.getIcon(FrontendApplication.emptyIcon));
		FrontendApplication.attachHelp(button, helpId);
		return button;
	}

	public void setupHelpKey(JRootPane dialog, String helpId) {
		FrontendApplication.setupHelpKey(dialog, helpId);
	}

}
