/*
 * A panel with a combo box of every WrapperType; changing the choice refreshes the owning
 * inspections tab.
 */
package com.zendeno.frontend.inspection.criteria;

import com.zendeno.core.heap.WrapperType;
import com.zendeno.frontend.panels.InspectionsTab;

import java.awt.BorderLayout;

import javax.swing.JComboBox;
import javax.swing.JPanel;

public class ValueTypeSelector extends JPanel {
    private JComboBox<WrapperType> typeCombo = new JComboBox<WrapperType>(WrapperType.values());

    public ValueTypeSelector(final InspectionsTab ownerTab) {
        typeCombo.addActionListener(event -> ownerTab.refreshInspections());

        setLayout(new BorderLayout());
        add(typeCombo, BorderLayout.CENTER);
    }

    public WrapperType getSelected() {
        return (WrapperType) typeCombo.getSelectedItem();
    }
}
