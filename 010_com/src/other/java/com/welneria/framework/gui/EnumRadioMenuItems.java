/*
 * Menu-item form of EnumButtonsBase: createButton delegates to createMenuItem to make
 * JRadioButtonMenuItem buttons. addToMenu appends these to a popup menu in the order of the
 * inherited buttons collection.
 */
package com.welneria.framework.gui;

import javax.swing.AbstractButton;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Radio button menu items for enum values.
 */
public class EnumRadioMenuItems<E extends Enum<E>> extends EnumButtonsBase {

	public EnumRadioMenuItems(Enum[] values) {
		super(values);
	}

	@Override
	protected Class<? extends JRadioButtonMenuItem> getButtonClass() {
		return JRadioButtonMenuItem.class;
	}

	protected JRadioButtonMenuItem createMenuItem() {
		return new JRadioButtonMenuItem();
	}

	public void addToMenu(JPopupMenu menu) {
		for (AbstractButton button : buttons) {
			// The cast relies on createMenuItem's return type making every button a
			// JRadioButtonMenuItem.
			menu.add((JRadioButtonMenuItem) button);
		}
	}

	@Override
	protected AbstractButton createButton() {
		return createMenuItem();
	}

}
