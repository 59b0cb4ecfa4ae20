/*
 * Selects the prototype, icon or text, from which IconTextComboBox takes its preferred height.
 */
package com.welneria.framework.gui;

public enum DisplayMode {
	ICON,
	TEXT;
}
