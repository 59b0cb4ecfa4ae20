/*
 * Generic combo box panel over all constants of an enum class. Each selection action starts
 * progress on the inspections view, and getSelected returns the chosen constant.
 */
package com.zendeno.frontend.referencewidgets;

import com.zendeno.frontend.views4.InspectionsView;

import java.awt.BorderLayout;

import javax.swing.JComboBox;
import javax.swing.JPanel;

public class EnumComboPanel<T extends Enum<T>> extends JPanel {
    private JComboBox<T> combo;

    public EnumComboPanel(InspectionsView context, Class<T> enumClass) {
        combo = new JComboBox<>(enumClass.getEnumConstants());
        combo.addActionListener(e -> context.startProgress());

        setLayout(new BorderLayout());
        add(combo, BorderLayout.CENTER);
    }

    public T getSelected() {
        // Unchecked cast; the combo only holds constants of T.
        return (T) combo.getSelectedItem();
    }

}
