/*
 * Offers a combo box of the string "Object" followed by each PrimitiveType. TypeCellRenderer draws
 * the entries, and a listener refreshes the handler on each action. The model mixes a String with
 * enum values, so callers either map the choice to an array type or read the raw item.
 */
package com.zendeno.frontend.inspection.combo;

import com.zendeno.core.model.HeapItemType;
import com.zendeno.core.model.PrimitiveType;
import com.zendeno.frontend.heapwalker2.RefreshHandler;

import java.awt.BorderLayout;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;

public class ReferenceTypeComboPanel extends JPanel {
	private JComboBox typeCombo;

	public ReferenceTypeComboPanel(RefreshHandler refreshHandler) {
		typeCombo = new JComboBox(createModel());
		typeCombo.setRenderer(new TypeCellRenderer(this));
		typeCombo.addActionListener(new ComboActionListener(this, refreshHandler));

		setLayout(new BorderLayout());
		add(typeCombo, BorderLayout.CENTER);
	}

	public HeapItemType getSelectedType() {
		Object selectedItem = typeCombo.getSelectedItem();
		// A primitive entry maps to its array type. The "Object" string, or a null selection,
		// fails instanceof and falls through to OBJECT_ARRAY.
		if (selectedItem instanceof PrimitiveType) {
			return ((PrimitiveType) selectedItem).getArrayType();
		} else {
			return HeapItemType.OBJECT_ARRAY;
		}
	}

	/**
	 * Returns the raw item, which is either the String "Object" or a PrimitiveType.
	 */
	public Object getSelectedValue() {
		return typeCombo.getSelectedItem();
	}

	private ComboBoxModel createModel() {
		DefaultComboBoxModel model = new DefaultComboBoxModel();
		// "Object" goes first, so it is the initial selection of the combo box.
		model.addElement("Object");

		PrimitiveType[] primitiveTypes = PrimitiveType.values();
		for (PrimitiveType primitiveType : primitiveTypes) {
			model.addElement(primitiveType);
		}
		return model;
	}

}
