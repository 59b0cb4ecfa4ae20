/*
 * Combo box panel that lists every TypeKind. Any selection action tells the inspections view to
 * start progress, and getSelected returns the current choice.
 */
package com.zendeno.frontend.referencewidgets;

import com.zendeno.core.calltree.TypeKind;
import com.zendeno.frontend.views4.InspectionsView;

import java.awt.BorderLayout;

import javax.swing.JComboBox;
import javax.swing.JPanel;

public class ObjectGroupSelector extends JPanel {
    private JComboBox<TypeKind> combo;

    public ObjectGroupSelector(InspectionsView context) {
        combo = new JComboBox<>(TypeKind.values());
        combo.addActionListener(e -> context.startProgress());

        setLayout(new BorderLayout());
        add(combo, BorderLayout.CENTER);
    }

    public TypeKind getSelected() {
        // Cast is needed because getSelectedItem returns Object.
        return (TypeKind) combo.getSelectedItem();
    }

}
