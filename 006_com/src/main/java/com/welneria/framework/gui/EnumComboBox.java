package com.welneria.framework.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.util.EnumSet;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * This is a wrapper for ComboBox object, with added support for using Enum as a data
 * holder. The baseline of this component is the baseline of the wrapped ComboBox.
 * 
 *
 */
public class EnumComboBox extends JComponent {
	
	/**
	 * The wrapped ComboBox component.
	 */
	private JComboBox comboBox;
	
	/**
	 * Creates a new EnumComboBox on the given enumeration values
	 * @param classType the enumeration values of the ComboBox. 
	 */
	public EnumComboBox(EnumSet classType) {
		this(classType.toArray());
	}
	/**
	 * Creates a new EnumComboBox on the given enumeration
	 * @param values the enumeration values of the ComboBox.
	 */
	public EnumComboBox(Enum[] values) {
		this((Object[]) values);
	}
	
	/**
	 * Creates a new EnumComboBox on the given values
	 * @param values the content of the combo box.
	 */
	private EnumComboBox(Object[] values) {
		super();
		
		// A private Object[] constructor, so public callers can pass only enum values.
		comboBox = new JComboBox<>(values);
		// The minimum is fixed to the preferred size, so the layout never narrows the box below
		// its widest item.
		comboBox.setMinimumSize(comboBox.getPreferredSize());

		this.setLayout(new BorderLayout());
		add(comboBox, BorderLayout.CENTER);
	}

	/**
	 * Gets the current value of the combo box.
	 * @return the value.
	 */
	public Enum getSelectedValue() {
		return (Enum) comboBox.getSelectedItem();
	}
	
	/**
	 * Sets the current value of the combo box.
	 * @param value the new value.
	 */
	public void setSelectedValue(Enum value) {
		comboBox.setSelectedItem(value);
	}
	
	/**
	 * Allows a destination panel to suck up the wrapped component and do layout on it.
	 * @return the wrapped JComboBox component.
	 */
	public JComboBox getComboBox() {
		return comboBox;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		comboBox.setEnabled(enabled);
	}
	
	/**
	 * Gets the baseline of the wrapped combo box.
	 * @see JComboBox#getBaseline(int, int)
	 */
	@Override
	public int getBaseline(int width, int height) {
		// Delegates so layouts align this wrapper on the combo box's text baseline.
		return SwingUtils.getBaselineSafe(comboBox, width, height);
	}
	
	/**
	 * Names only the wrapped box, not this wrapper, and does not call super. getName on this
	 * component is therefore not updated.
	 */
	@Override
	public void setName(String name) {
		comboBox.setName(name);
	}
	
	public void addActionListener(ActionListener listener) {
		comboBox.addActionListener(listener);
	}

	public void setItems(EnumSet items) {
		setItems(items.toArray());
	}
	
	/**
	 * Keeps the current selection if the new items still contain it. Otherwise the new model's
	 * default selection applies.
	 */
	public void setItems(Object[] items) {
		Object selectedItem = comboBox.getSelectedItem();
		DefaultComboBoxModel<Object> newModel = new DefaultComboBoxModel<>(items);
		comboBox.setModel(newModel);
		if (selectedItem != null && newModel.getIndexOf(selectedItem) > -1) {
			comboBox.setSelectedItem(selectedItem);
		}
	}
	
}
