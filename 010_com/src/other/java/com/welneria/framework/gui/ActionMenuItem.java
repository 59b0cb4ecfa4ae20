/*
 * Menu item that drops BlankIcon icons, both when it is built and on later setIcon calls.
 * setOverrideIcon replaces whatever icon getIcon would otherwise return.
 */
package com.welneria.framework.gui;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;

/**
 * A {@link JCheckBoxMenuItem} that ignores {@link BlankIcon} icons and supports an
 * override icon
 */
public class ActionMenuItem extends JCheckBoxMenuItem {
	private Icon overrideIcon;

	public ActionMenuItem(Action action) {
		super(action);
		// Removes a BlankIcon that the item still holds after the super constructor has run.
		if (getIcon() instanceof BlankIcon) {
			setIcon(null);
		}
	}

	public ActionMenuItem(String text, Icon icon) {
		super(text, icon);
		if (getIcon() instanceof BlankIcon) {
			setIcon(null);
		}
	}

	public void setOverrideIcon(Icon icon) {
		overrideIcon = icon;
	}

	@Override
	public Icon getIcon() {
		return overrideIcon != null ? overrideIcon : super.getIcon();
	}

	@Override
	public void setIcon(Icon defaultIcon) {
		// A BlankIcon is ignored, so the current icon stays in place.
		if (defaultIcon instanceof BlankIcon) {
			return;
		}
		super.setIcon(defaultIcon);
	}
}
