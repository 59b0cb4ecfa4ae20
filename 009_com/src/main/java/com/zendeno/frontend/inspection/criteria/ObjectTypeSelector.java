/*
 * A combo box for choosing the object kind of an inspection. Its first entry is a localized
 * "object" label string, followed by every WrapperType. getSelectedType turns the choice into a
 * NodeKind, and any change refreshes the owning tab.
 */
package com.zendeno.frontend.inspection.criteria;

import com.welneria.framework.gui.ExtendedComboBox;
import com.jidesoft.list.StyledListCellRenderer;
import com.zendeno.core.heap.NodeKind;
import com.zendeno.core.heap.WrapperType;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.panels.InspectionsTab;

import java.awt.BorderLayout;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JList;
import javax.swing.JPanel;

public class ObjectTypeSelector extends JPanel {
    /**
     * Built in the field initializer, which calls createModel before the constructor body runs;
     * createModel reads no fields, so this order works.
     */
    private ExtendedComboBox<Object> typeCombo = new ExtendedComboBox<>(createModel());

    public ObjectTypeSelector(final InspectionsTab ownerTab) {
        typeCombo.setRenderer(new StyledListCellRenderer() {
            @Override
            protected void customizeStyledLabel(JList jList, Object o, int i, boolean isSelected, boolean hasFocus) {
                if (o instanceof WrapperType) {
                    // WrapperType entries are shown by their display value; the leading label
                    // string is drawn as it is.
                    o = ((WrapperType)o).getDisplayValue();
                }
                super.customizeStyledLabel(jList, o, i, isSelected, hasFocus);
            }
        });
        typeCombo.addActionListener(event -> ownerTab.refreshInspections());

        setLayout(new BorderLayout());
        add(typeCombo, BorderLayout.CENTER);
    }

    public NodeKind getSelectedType() {
        Object selected = typeCombo.getSelectedItem();
        if (selected instanceof WrapperType) {
            return ((WrapperType) selected).getNodeKind();
        }
        // The leading "object" label is the only non-WrapperType entry, so choosing it yields
        // OBJECT_ARRAY.
        return NodeKind.OBJECT_ARRAY;
    }

    public Object getSelectedValue() {
        return typeCombo.getSelectedItem();
    }

    private ComboBoxModel<Object> createModel() {
        DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<>();
        model.addElement(HeapWalkerMessages.getString("object.label"));
        WrapperType[] types = WrapperType.values();
        for (WrapperType t : types) {
            model.addElement(t);
        }
        return model;
    }
}
