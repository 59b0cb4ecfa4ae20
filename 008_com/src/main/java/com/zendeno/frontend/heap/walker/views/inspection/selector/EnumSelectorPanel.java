/*
 * Wraps a combo box listing every ValueType constant in a panel. It calls the given ChangeHandler
 * on each combo action event and reports the current choice as a ValueType.
 */
package com.zendeno.frontend.heap.walker.views.inspection.selector;

import com.zendeno.core.model.ValueType;
import com.zendeno.frontend.heap.walker.views.ChangeHandler;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JPanel;

public class EnumSelectorPanel extends JPanel {
    private JComboBox combo = new JComboBox<ValueType>(ValueType.values());

    public EnumSelectorPanel(final ChangeHandler changeHandler) {
        super();
        this.combo.addActionListener(new ActionListener(){

            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                changeHandler.onChange();
            }
        });
        this.setLayout(new BorderLayout());
        this.add(this.combo, "Center");
    }

    public ValueType getSelectedEnum() {
        // The cast holds because every item in the combo comes from ValueType.values().
        return (ValueType)this.combo.getSelectedItem();
    }
}
