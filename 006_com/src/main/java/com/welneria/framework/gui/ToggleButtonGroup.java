package com.welneria.framework.gui;

import javax.swing.AbstractButton;
import javax.swing.JToggleButton;

/**
 * Set of toggle buttons.
 *
 */
public class ToggleButtonGroup extends EnumButtonGroup {
	
	public ToggleButtonGroup(Enum[] values) {
		super(values);
	}

	@Override
	protected Class getButtonClass() {
		return JToggleButton.class;
	}

	/**
	 * A plain toggle button; EnumButtonGroup gives it the enum's label when it is added.
	 */
	@Override
	protected AbstractButton createButton() {
		return new JToggleButton();
	}
}
