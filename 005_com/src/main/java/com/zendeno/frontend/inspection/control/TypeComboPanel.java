/*
 * Wraps a combo box of all PrimitiveType constants in a panel; each combo action calls the
 * inspections tab's showProgress, and getSelectedType returns the current constant.
 */
package com.zendeno.frontend.inspection.control;

import com.zendeno.core.model.PrimitiveType;
import com.zendeno.frontend.heapwalker.views.InspectionsTab;

import java.awt.BorderLayout;

import javax.swing.JComboBox;
import javax.swing.JPanel;

public class TypeComboPanel extends JPanel
{
	private JComboBox<PrimitiveType> combo;

	public TypeComboPanel(InspectionsTab view)
	{
		// The first constant is selected initially, so getSelectedType returns a constant rather
		// than null for a non-empty enum.
		combo = new JComboBox<>(PrimitiveType.values());
		combo.addActionListener(event -> view.showProgress());

		setLayout(new BorderLayout());
		add(combo, BorderLayout.CENTER);
	}

	public PrimitiveType getSelectedType()
	{
		return (PrimitiveType)combo.getSelectedItem();
	}
}
