/*
 * Enum-backed group of radio menu items. createButton delegates to createRadioMenuItem, so a
 * subclass can supply its own item type. addToMenu casts each button and appends it to a popup
 * menu in the group's iteration order.
 */
package com.welneria.framework.gui;

import javax.swing.AbstractButton;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

@SuppressWarnings("serial")
public class EnumRadioGroup<E extends Enum<E>> extends EnumButtonGroup<E, JRadioButtonMenuItem> {

	public EnumRadioGroup(E[] values) {
		super(values);
	}
	
	@Override
	@SuppressWarnings({ "all" })
	protected Class<? extends JRadioButtonMenuItem> getButtonClass() {
		return JRadioButtonMenuItem.class;
	}
	
	protected JRadioButtonMenuItem createRadioMenuItem() {
		return new JRadioButtonMenuItem();
	}
	
	public void addToMenu(JPopupMenu menu) {
		for(AbstractButton b : buttons) {
			menu.add((JRadioButtonMenuItem)b);
		}
	}
	
	@Override
	protected JRadioButtonMenuItem createButton() {
		return createRadioMenuItem();
	}
}
