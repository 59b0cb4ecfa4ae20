/*
 * Wraps a combo box holding every constant of a given enum type in a panel, and calls the
 * inspections tab's showProgress on each combo action.
 */
package com.zendeno.frontend.inspection.control;

import com.zendeno.frontend.heapwalker.views.InspectionsTab;

import java.awt.BorderLayout;

import javax.swing.JComboBox;
import javax.swing.JPanel;

public class EnumComboPanel<T extends Enum<T>> extends JPanel
{
	private JComboBox<T> combo;

	public EnumComboPanel(InspectionsTab view, Class<T> enumClass)
	{
		// The first constant in declaration order starts out selected when the enum has any
		// constants.
		combo = new JComboBox<>(enumClass.getEnumConstants());
		combo.addActionListener(event -> view.showProgress());

		setLayout(new BorderLayout());
		add(combo, BorderLayout.CENTER);
	}

	public T getSelectedValue()
	{
		// The unchecked cast holds because the model contains only constants of T.
		return (T)combo.getSelectedItem();
	}
}
