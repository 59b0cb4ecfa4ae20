/*
 * Shows every SelectionOption constant in a combo box that fills the panel. It forwards each combo
 * action event to the ChangeHandler passed in and returns the current choice through
 * getSelectedOption.
 */
package com.zendeno.frontend.heap.walker.views.inspection.selector;

import com.zendeno.core.model.SelectionOption;
import com.zendeno.frontend.heap.walker.views.ChangeHandler;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JPanel;

public class OptionSelectorPanel extends JPanel {
    private JComboBox combo = new JComboBox<SelectionOption>(SelectionOption.values());

    public OptionSelectorPanel(final ChangeHandler changeHandler) {
        super();
        this.combo.addActionListener(new ActionListener(){

            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                changeHandler.onChange();
            }
        });
        this.setLayout(new BorderLayout());
        // "Center" is the BorderLayout centre constraint, so the combo stretches to the panel's
        // full size.
        this.add(this.combo, "Center");
    }

    public SelectionOption getSelectedOption() {
        // The cast holds since the combo model is built only from SelectionOption.values().
        return (SelectionOption)this.combo.getSelectedItem();
    }
}
