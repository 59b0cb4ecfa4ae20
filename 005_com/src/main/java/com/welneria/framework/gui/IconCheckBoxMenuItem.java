/*
 * Check box menu item whose getIcon returns the override icon when one is set and the normal icon
 * otherwise; setting null restores the normal icon.
 */
package com.welneria.framework.gui;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;

@SuppressWarnings("serial")
public class IconCheckBoxMenuItem extends JCheckBoxMenuItem {

	private Icon overrideIcon;
	
	public IconCheckBoxMenuItem(Action a) {
		super(a);
	};
	
	public IconCheckBoxMenuItem(String label, Icon icon) {
		super(label, icon);
	}
	
	public void setOverrideIcon(Icon overrideIcon) { this.overrideIcon = overrideIcon; }
	
	@Override
	public Icon getIcon() {
		return overrideIcon != null ? overrideIcon : super.getIcon();
	}
}
