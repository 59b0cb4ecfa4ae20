/*
 * Wraps a combo box listing every PrimitiveType value, filling the panel, and refreshes the
 * handler on each action. getSelectedType casts the current item back to PrimitiveType.
 */
package com.zendeno.frontend.inspection.combo;

import com.zendeno.core.model.PrimitiveType;
import com.zendeno.frontend.heapwalker2.RefreshHandler;

import java.awt.BorderLayout;

import javax.swing.JComboBox;
import javax.swing.JPanel;

public class ObjectTypeComboPanel extends JPanel {
	private JComboBox typeCombo;

	public ObjectTypeComboPanel(RefreshHandler refreshHandler) {
		typeCombo = new JComboBox(PrimitiveType.values());
		typeCombo.addActionListener(new ObjectTypeActionListener(this, refreshHandler));

		setLayout(new BorderLayout());
		add(typeCombo, BorderLayout.CENTER);
	}

	public PrimitiveType getSelectedType() {
		return (PrimitiveType) typeCombo.getSelectedItem();
	}

}
