/*
 * Toggle-button variant of the enum button group: createButton delegates to createToggleButton,
 * which a subclass can override to return its own JToggleButton.
 */
package com.welneria.framework.gui;

import javax.swing.AbstractButton;
import javax.swing.JToggleButton;

@SuppressWarnings("serial")
public class EnumToggleButtons<E extends Enum<E>> extends EnumButtonGroup {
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
