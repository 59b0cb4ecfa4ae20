/*
 * Button group over enum values that reports JRadioButton as its button class and creates each
 * toggle button through createRadioButton. getRadioButton returns the button for a value, cast to
 * JRadioButton.
 */
package com.welneria.framework.gui;

import java.util.Collection;

import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

/**
 * Collects and manages radio buttons.
 *
 */
public class RadioButtonGroup extends ButtonGroupBase {
	public RadioButtonGroup(Enum[] values) {
		super(values);
	}

	@Override
	protected Class getButtonClass() {
		return JRadioButton.class;
	}
	
	/**
	 * Returns the created radio buttons.
	 * @return a collection of buttons.
	 */
	public Collection getButtons() {
		return getAllButtons();
	}
	
	public JRadioButton getRadioButton(Enum value) {
		return (JRadioButton) getButton(value);
	}
	
	protected JRadioButton createRadioButton(Enum value) {
		// The label is the enum's toString with a leading space.
		return new JRadioButton(" " + value.toString());
	}

	@Override
	protected JToggleButton createToggleButton(Enum value) {
		return createRadioButton(value);
	}
}
