/*
 * A JCheckBox that can swap in four bundled images for its unchecked, checked, disabled and
 * disabled-checked icons. The images are loaded once when the class loads and are shared by all
 * instances.
 */
package com.welneria.framework.gui;

import com.welneria.framework.platform.SystemUtil;

import javax.swing.Icon;
import javax.swing.JCheckBox;

public class ThemedCheckBox extends JCheckBox {
	public final static Icon uncheckedIcon = IconLoader.getIcon("chk_13.png");
	public final static Icon checkedIcon = IconLoader.getIcon("chk_selected_13.png");
	public final static Icon disabledIcon = IconLoader.getIcon("chk_disabled_13.png");
	public final static Icon disabledCheckedIcon = IconLoader.getIcon("chk_disabled_selected_13.png");

	public ThemedCheckBox() {
		// The custom icons apply only when the Vista check, SwingUtils.isWindows and an exact
		// java.version of 1.6.0 all hold; otherwise the look-and-feel icons stay.
		if (SystemUtil.isWindowsVista() &&
				SwingUtils.isWindows() &&
				System.getProperty("java.version").equals("1.6.0")) {
			setIcon(uncheckedIcon);
			setSelectedIcon(checkedIcon);
			setDisabledIcon(disabledIcon);
			setDisabledSelectedIcon(disabledCheckedIcon);
		}
	}
}
