/*
 * A cell editor that offers the FilterType constants in a combo box whose list entries show each
 * type's large icon, matching the icons TypeCellRenderer draws in the grid cells. createExComboBox
 * lets the base class build the box and then installs TypeListRenderer on it.
 */
package com.zendeno.frontend.filterselector;

import com.welneria.framework.gui.ComboBoxBase;
import com.welneria.framework.gui.combobox.EnumComboBoxEditor;
import com.jidesoft.combobox.ExComboBox;
import com.jidesoft.list.StyledListCellRenderer;
import com.zendeno.filter.FilterType;
import com.zendeno.frontend.session.IconCache;

import javax.swing.ComboBoxModel;
import javax.swing.JList;

/**
 * Cell editor with a combo box for filter types.
 */
public class TypeComboBoxEditor extends EnumComboBoxEditor {
	public TypeComboBoxEditor() {
		super(FilterType.class);
	}

	@Override
	public ExComboBox createExComboBox(ComboBoxModel comboBoxModel, Class<?> cls) {
		ExComboBox comboBox = super.createExComboBox(comboBoxModel, cls);
		ComboBoxBase.installRenderer(comboBox, new TypeListRenderer());
		return comboBox;
	}

	private class TypeListRenderer extends StyledListCellRenderer {
		private TypeListRenderer() {
			// The label is made opaque so it paints its own background, such as the selection
			// highlight.
			setOpaque(true);
		}

		@Override
		protected void customizeStyledLabel(JList list, Object value, int index, boolean selected, boolean hasFocus) {
			// The super call sets the styled text and colours first, and the icon is added
			// afterwards.
			super.customizeStyledLabel(list, value, index, selected, hasFocus);
			if (value != null) {
				setIcon(IconCache.getLargeIcon((FilterType) value));
			}
		}
	}
}
