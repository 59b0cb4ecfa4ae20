/*
 * Builds the combo-box cell editor for filter-type cells. The enum editor base fills the list with
 * the FilterType constants, and a private styled renderer adds to each entry the same secondary
 * icon that the table renderer shows.
 */
package com.zendeno.frontend.filter.editors;

import com.welneria.framework.gui.ComboBoxBase;
import com.welneria.framework.gui.editors.EnumComboBoxCellEditor;
import com.jidesoft.combobox.ExComboBox;
import com.jidesoft.list.StyledListCellRenderer;
import com.zendeno.config.filter.FilterType;
import com.zendeno.frontend.dialogs.IconCache;

import javax.swing.ComboBoxModel;
import javax.swing.JList;

/**
 * Scope combo box editor that shows each FilterType with its icon.
 */
public class TypeComboBoxFactory extends EnumComboBoxCellEditor {
    public TypeComboBoxFactory() {
        super(FilterType.class);
    }

    @Override public ExComboBox createExComboBox(ComboBoxModel comboBoxModel, Class<?> type) {
        ExComboBox comboBox = super.createExComboBox(comboBoxModel, type);
        // The icon renderer is installed after the superclass has fully built the box, so the
        // model and setup from the base stay in place.
        ComboBoxBase.applyRenderer2(comboBox, new TypeListCellRenderer());
        return comboBox;
    }

    private static class TypeListCellRenderer extends StyledListCellRenderer {
        private TypeListCellRenderer() {
            // The renderer is made opaque so that its background, including the selection color,
            // is painted behind the label.
            setOpaque(true);
        }

        @Override protected void customizeStyledLabel(JList jList, Object value, int index, boolean selected, boolean hasFocus) {
            super.customizeStyledLabel(jList, value, index, selected, hasFocus);
            if (value != null) setIcon(IconCache.getSecondaryIcon((FilterType) value));
        }
    }
}
