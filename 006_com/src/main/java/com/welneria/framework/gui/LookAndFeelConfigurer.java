/*
 * Adjusts a look and feel before use: Alloy gets a default theme, built with a DefaultFontTheme
 * only on Windows, and look and feels whose class name contains "windows" get a custom radio menu
 * item icon.
 */
package com.welneria.framework.gui;

import com.welneria.framework.platform.SystemUtil;
import com.incors.plaf.alloy.AlloyLookAndFeel;
import com.incors.plaf.alloy.DefaultAlloyTheme;

import java.lang.reflect.Field;

import javax.swing.LookAndFeel;

public class LookAndFeelConfigurer {
	public static void applyTheme(LookAndFeel lnf) {
		if (lnf instanceof AlloyLookAndFeel) {
			AlloyLookAndFeel alloy = (AlloyLookAndFeel) lnf;
			DefaultFontTheme theme = SystemUtil.isWindows() ? new DefaultFontTheme() : null;
			alloy.setTheme(new DefaultAlloyTheme(theme), false);
		} else if (lnf.getClass().getName().toLowerCase().contains("windows")) {
			Class cls;
			try {
				// Reflection replaces a private static icon field; any failure, such as the class
				// or field not being present, is ignored and the stock icon stays.
				cls = Class.forName("com.sun.java.swing.plaf.windows.WindowsIconFactory");
				Field f = cls.getDeclaredField("radioButtonMenuItemIcon");
				f.setAccessible(true);
				f.set(null, new RadioButtonMenuIcon());
			} catch (Exception e) {
				/* ignore */
			}
		}
	}

}
