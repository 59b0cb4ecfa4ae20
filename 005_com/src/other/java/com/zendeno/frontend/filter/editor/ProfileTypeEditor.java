/*
 * Edits a FilterRuleType cell with an enum combo box whose list entries show each type's large
 * icon next to its text. createExComboBox builds the box through the superclass and then installs
 * the icon-aware list renderer.
 */
package com.zendeno.frontend.filter.editor;

import com.welneria.framework.gui.GenericComboBox;
import com.welneria.framework.gui.render.EnumComboBoxEditor;
import com.jidesoft.combobox.ExComboBox;
import com.jidesoft.list.StyledListCellRenderer;
import com.zendeno.frontend.panels.FilterModeIcons;
import com.zendeno.filter.FilterRuleType;

import javax.swing.ComboBoxModel;
import javax.swing.JList;

public class ProfileTypeEditor extends EnumComboBoxEditor {

    public ProfileTypeEditor() {
        super(FilterRuleType.class);
    }

    @Override
    public ExComboBox createExComboBox(ComboBoxModel model, Class<?> clazz) {
        ExComboBox combobox = super.createExComboBox(model, clazz);
        // Replaces the list renderer of the combo box that the superclass built.
        GenericComboBox.applyRawRenderer(combobox, new ProfileTypeRenderer());
        return combobox;
    }

    private static class ProfileTypeRenderer extends StyledListCellRenderer {
        private ProfileTypeRenderer() {
            // Opaque, so the renderer paints its own background, including the selection color.
            setOpaque(true);
        }

        @Override
        protected void customizeStyledLabel(JList list, Object value, int index, boolean selected, boolean cellHasFocus) {
            // The superclass sets the text and style first; the icon is added only for non-null
            // values.
            super.customizeStyledLabel(list, value, index, selected, cellHasFocus);
            if (value != null) {
                FilterRuleType type = (FilterRuleType) value;
                setIcon(FilterModeIcons.getLargeIcon(type));
            }
        }
    }
}
