/*
 * Typed facade over the raw enum button group for radio buttons; many methods are aliases that
 * forward to base-class methods with an enum cast. createButton delegates to createRadioButton,
 * which a subclass can override to supply its own radio button. The label text is only stored
 * here, for whichever panel shows the group.
 */
package com.welneria.framework.gui;

import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JRadioButton;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class RadioButtonGroup<E extends Enum<E>> extends EnumButtonGroup {

	private String label;

	public RadioButtonGroup(Enum[] values) {
		super(values);
	}
	
	@Override
	protected Class<? extends JRadioButton> getButtonClass() {
		return JRadioButton.class;
	}
	
	// Text of a label placed before the buttons by the panel that shows them; empty for none.
	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	// Same buttons as getButtons, viewed as radio buttons through an unchecked cast.
	public Collection<JRadioButton> getButtons2() {
		return (Collection)getButtons();
	}
	
	// Returns the same radio button as getButton(e).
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

	// getSelectedValue and getSelected are the same call; likewise setSelectedValue and
	// setSelected.
	public E getSelectedValue() {
		return (E)getSelectedKey();
	}

	public E getSelected() {
		return (E)getSelectedKey();
	}

	public void setSelected(E value) {
		selectKey(value);
	}

	public void addActionListener(ActionListener listener) {
		addActionListenerToAll(listener);
	}

	public boolean containsSource(Object eventSource) {
		return containsButton(eventSource);
	}

	// An unavailable option stays visible but cannot be chosen.
	public void setOptionAvailable(E value, boolean available) {
		SwingLafUtils.setAvailable(getButton(value), available);
	}

	public void addButton(JComponent component, E value) {
		addTo(component, value);
	}

	public void addButton(JComponent component, E value, String constraint) {
		addTo(component, value, constraint);
	}

	public void addToPanel(JComponent component, String first, String middle, String last) {
		addAllTo(component, first, middle, last);
	}
	
	protected JRadioButton createRadioButton() {
		return new JRadioButton();
	}
	
	@Override
	protected AbstractButton createButton() {
		return createRadioButton();
	}

}
