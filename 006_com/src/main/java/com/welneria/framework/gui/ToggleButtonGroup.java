package com.welneria.framework.gui;

import javax.swing.JToggleButton;

/**
 * Set of toggle buttons.
 *
 */
public class ToggleButtonGroup extends ButtonGroupBase {
	
	public ToggleButtonGroup(Enum[] values) {
		super(values);
	}

	@Override
	protected Class getButtonClass() {
		return JToggleButton.class;
	}

	/**
	 * A plain toggle button with the enum's toString as its label.
	 */
	@Override
	protected JToggleButton createToggleButton(Enum value) {
		return new JToggleButton(value.toString());
	}
}
