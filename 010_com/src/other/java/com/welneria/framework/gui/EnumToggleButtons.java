/*
 * Toggle-button form of EnumButtonsBase: getButtonClass reports JToggleButton, and createButton
 * delegates to createToggleButton, which subclasses can override to customize the buttons.
 */
package com.welneria.framework.gui;

import javax.swing.AbstractButton;
import javax.swing.JToggleButton;

/**
 * Toggle buttons for enum values.
 */
public class EnumToggleButtons<E extends Enum<E>> extends EnumButtonsBase {

	public EnumToggleButtons(Enum[] values) {
		super(values);
	}

	@Override
	protected Class<? extends JToggleButton> getButtonClass() {
		return JToggleButton.class;
	}
	
	protected JToggleButton createToggleButton() {
		return new JToggleButton();
	}

	@Override
	protected AbstractButton createButton() {
		return createToggleButton();
	}
	
}
