/*
 * Wraps a combo box listing every ReferenceType value, filling the panel, and refreshes the
 * handler on each action. getSelectedType casts the current item back to ReferenceType.
 */
package com.zendeno.frontend.inspection.combo;

import com.zendeno.core.model.ReferenceType;
import com.zendeno.frontend.heapwalker2.RefreshHandler;

import java.awt.BorderLayout;

import javax.swing.JComboBox;
import javax.swing.JPanel;

public class ReferenceTypeComboPanel2 extends JPanel {
	private JComboBox typeCombo;

	public ReferenceTypeComboPanel2(RefreshHandler refreshHandler) {
		typeCombo = new JComboBox(ReferenceType.values());
		typeCombo.addActionListener(new ReferenceTypeActionListener(this, refreshHandler));

		setLayout(new BorderLayout());
		add(typeCombo, BorderLayout.CENTER);
	}

	public ReferenceType getSelectedType() {
		return (ReferenceType) typeCombo.getSelectedItem();
	}

}
