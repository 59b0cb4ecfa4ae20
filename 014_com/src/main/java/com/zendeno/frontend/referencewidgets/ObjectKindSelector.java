/*
 * Combo box panel that offers a plain "Object" entry followed by every TypeKind. Selection changes
 * start progress on the inspections view. getSelectedKind maps the choice to a HeapObjectType, and
 * getSelectedValue returns the raw item.
 */
package com.zendeno.frontend.referencewidgets;

import com.welneria.framework.gui.ComboBoxBase;
import com.jidesoft.list.StyledListCellRenderer;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.calltree.TypeKind;
import com.zendeno.frontend.views4.InspectionsView;

import java.awt.BorderLayout;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JList;
import javax.swing.JPanel;

public class ObjectKindSelector extends JPanel {
    private ComboBoxBase<Object> typeCombo;

    public ObjectKindSelector(InspectionsView context) {
        typeCombo = new ComboBoxBase<>(createModel());
        typeCombo.setRenderer(new StyledListCellRenderer() {
            @Override
            protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // TypeKind entries are shown by their display value; the "Object" string renders
                // as it is.
                if(value instanceof TypeKind) {
                    value = ((TypeKind)value).getDisplayValue();
                }
                super.customizeStyledLabel(list, value, index, isSelected, cellHasFocus);
            }
        });
        typeCombo.addActionListener(e -> context.startProgress());

        setLayout(new BorderLayout());
        add(typeCombo, BorderLayout.CENTER);
    }

    public HeapObjectType getSelectedKind() {
        Object selected = typeCombo.getSelectedItem();
        // "Object", or any other non-TypeKind selection, maps to OBJECT_ARRAY; a TypeKind maps to
        // its array type.
        if(selected instanceof TypeKind) {
            return ((TypeKind)selected).getArrayType();
        } else {
            return HeapObjectType.OBJECT_ARRAY;
        }
    }

    public Object getSelectedValue() {
        // Returns either the "Object" string or a TypeKind, so callers must check the type.
        return typeCombo.getSelectedItem();
    }

    private ComboBoxModel<Object> createModel() {
        DefaultComboBoxModel<Object> result = new DefaultComboBoxModel<>();
        // This entry is a String, not a TypeKind, which is why the model and the combo are typed
        // as Object.
        result.addElement("Object");
        for(TypeKind kind : TypeKind.values()) {
            result.addElement(kind);
        }
        return result;
    }
}
