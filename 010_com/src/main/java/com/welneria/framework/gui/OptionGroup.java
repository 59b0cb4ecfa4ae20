/*
 * Radio-button form of EnumButtonsBase: it reports JRadioButton as its button class. createButton
 * delegates to createRadioButton, which subclasses can override to supply a customized
 * JRadioButton.
 */
package com.welneria.framework.gui;

import java.util.Collection;
import java.util.EnumSet;

import javax.swing.AbstractButton;
import javax.swing.JRadioButton;

public class OptionGroup<E extends Enum<E>> extends EnumButtonsBase {

	public OptionGroup(EnumSet values) {
		super(values);
	}

	public OptionGroup(Enum[] values) {
		super(values);
	}

	@Override
	protected Class<? extends JRadioButton> getButtonClass() {
		return JRadioButton.class;
	}

	public Collection<JRadioButton> getButtons() {
		return getButtonCollection();
	}

	public JRadioButton getButton(E value) {
		// The cast assumes findButton returns one of the buttons made by createButton.
		return (JRadioButton) findButton(value);
	}

	protected JRadioButton createRadioButton() {
		return new JRadioButton();
	}

	@Override
	protected AbstractButton createButton() {
		return createRadioButton();
	}

}
