package com.welneria.framework.gui;

import java.util.Collection;

import javax.swing.AbstractButton;
import javax.swing.JRadioButton;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class RadioButtonGroup<E extends Enum<E>> extends EnumButtonGroup {

	// A group of radio buttons, one per enum value.
	public RadioButtonGroup(Enum[] values) {
		super(values);
	}
	
	@Override
	protected Class<? extends JRadioButton> getButtonClass() {
		return JRadioButton.class;
	}
	
	// The same buttons as getButtons, typed as JRadioButton.
	public Collection<JRadioButton> getButtons2() {
		return (Collection)getButtons();
	}
	
	public JRadioButton labelOf(E e) {
		return (JRadioButton)getButton(e);
	}

	@Override
	public JRadioButton getButton(Enum value) {
		return (JRadioButton)super.getButton(value);
	}

	public boolean isSelected(E value) {
		return isKeySelected(value);
	}

	public void setSelectedValue(E value) {
		selectKey(value);
	}

	public E getSelectedValue() {
		return (E)getSelectedKey();
	}

	public E getSelected() {
		return (E)getSelectedKey();
	}
	
	protected JRadioButton createRadioButton() {
		return new JRadioButton();
	}
	
	@Override
	protected AbstractButton createButton() {
		return createRadioButton();
	}

}
