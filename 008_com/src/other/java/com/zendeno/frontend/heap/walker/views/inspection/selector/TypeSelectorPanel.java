/*
 * Offers a choice between a plain "Object" entry and every ValueType constant, and reports each
 * change to a ChangeHandler. createModel puts the string first, so it is the initial selection. A
 * custom renderer shows ValueType items by their display name, and getSelectedType turns the
 * current choice into a TypeTag.
 */
package com.zendeno.frontend.heap.walker.views.inspection.selector;

import com.jidesoft.list.StyledListCellRenderer;
import com.zendeno.core.data.TypeTag;
import com.zendeno.core.model.ValueType;
import com.zendeno.frontend.heap.walker.views.ChangeHandler;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;

public class TypeSelectorPanel extends JPanel {
    /**
     * The model is built by createModel during field initialization, before the constructor body
     * installs the renderer and the listener.
     */
    private JComboBox combo = new JComboBox(this.createModel());

    public TypeSelectorPanel(final ChangeHandler changeHandler) {
        this.combo.setRenderer(new StyledListCellRenderer(){

            @Override
            protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // The "Object" string fails this test and is rendered unchanged.
                if (value instanceof ValueType) {
                    value = ((ValueType)value).getDisplayName();
                }
                super.customizeStyledLabel(list, value, index, isSelected, cellHasFocus);
            }
        });
        this.combo.addActionListener(new ActionListener(){

            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                changeHandler.onChange();
            }
        });
        this.setLayout(new BorderLayout());
        this.add(this.combo, "Center");
    }

    /**
     * Maps the selection to an TypeTag. Any entry that is not a ValueType, which here means
     * only "Object", yields OBJECT_ARRAY.
     */
    public TypeTag getSelectedType() {
        Object o = this.combo.getSelectedItem();
        if (o instanceof ValueType) {
            return ((ValueType)o).getObjectKind();
        }
        // the plain "Object" entry stands for object arrays
        return TypeTag.OBJECT_ARRAY;
    }

    /**
     * Returns either the "Object" string or a ValueType, so callers must check the type before
     * casting.
     */
    public Object getSelectedValue() {
        return this.combo.getSelectedItem();
    }

    private ComboBoxModel createModel() {
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        // Added first, so DefaultComboBoxModel makes it the selected item as soon as it is added.
        model.addElement("Object");
        for (ValueType type : ValueType.values()) {
            model.addElement(type);
        }
        return model;
    }
}
