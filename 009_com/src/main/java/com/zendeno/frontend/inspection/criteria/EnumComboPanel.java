/*
 * A panel holding a single combo box with every constant of an enum type; changing the choice
 * makes the owning inspections tab refresh its inspections.
 */
package com.zendeno.frontend.inspection.criteria;

import com.zendeno.frontend.panels.InspectionsTab;

import java.awt.BorderLayout;

import javax.swing.JComboBox;
import javax.swing.JPanel;

public class EnumComboPanel<T extends Enum<T>> extends JPanel {
    private JComboBox<T> combo;

    public EnumComboPanel(final InspectionsTab ownerTab, Class<T> enumType) {
        this.combo = new JComboBox<>(enumType.getEnumConstants());
        this.combo.addActionListener(event -> ownerTab.refreshInspections());

        setLayout(new BorderLayout());
        add(this.combo, BorderLayout.CENTER);
    }

    public T getSelected() {
        // The cast is unchecked but holds, because the combo is filled only with constants of T.
        return (T) this.combo.getSelectedItem();
    }
}
