/*
 * Draws combo box entries, replacing a PrimitiveType with its primitive name before the styled
 * base renderer handles it. Other values, such as the "Object" string, pass through unchanged.
 */
package com.zendeno.frontend.inspection.combo;

import com.jidesoft.list.StyledListCellRenderer;
import com.zendeno.core.model.PrimitiveType;

import javax.swing.JList;

class TypeCellRenderer extends StyledListCellRenderer {
	final ReferenceTypeComboPanel outer;

	TypeCellRenderer(ReferenceTypeComboPanel panel) {
		outer = panel;
	}

	@Override
	protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		if (value instanceof PrimitiveType) {
			value = ((PrimitiveType) value).getPrimitiveName();
		}
		super.customizeStyledLabel(list, value, index, isSelected, cellHasFocus);
	}
}
