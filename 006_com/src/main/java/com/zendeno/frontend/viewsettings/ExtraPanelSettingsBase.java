/*
 * Adds a MeasurePanel below the size scale of a heap walker page; subclasses reach it through
 * getPanel to load and save measure settings.
 */
package com.zendeno.frontend.viewsettings;

import java.awt.GridBagConstraints;

import javax.swing.JPanel;

abstract class ExtraPanelSettingsBase extends SizeScaleSettingsBase {
    private MeasurePanel panel;
    final HeapWalkerSettings parent2;

    ExtraPanelSettingsBase(HeapWalkerSettings parent) {
        super(parent);
        this.parent2 = parent;
    }

    protected MeasurePanel getPanel() {
        return panel;
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        // This runs from the base constructor; because the field has no initializer, the
        // assignment is kept after construction.
        panel = new MeasurePanel();
    }

    @Override
    protected void addSections(JPanel panel, GridBagConstraints c) {
        add(this.panel, c);
        c.gridy++;
    }
}
