/*
 * Base for heap walker pages that start with a memory-unit radio group. The constructor stores
 * parent and then calls initComponents and layoutPanels. Both calls run before any subclass
 * constructor body, so overrides may use parent but not subclass fields assigned in those
 * constructors. The layout stacks the scale row, then whatever addSections adds, then a filler
 * that takes spare height.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.PagePanel;
import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.chart.options.MemoryUnit;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

abstract class SizeScaleSettingsBase extends PagePanel {
    private RadioButtonGroup scaleModel;
    final HeapWalkerSettings parent;

    protected SizeScaleSettingsBase(HeapWalkerSettings parent) {
        super(parent);
        this.parent = parent;

        initComponents();
        layoutPanels();
    }

    protected RadioButtonGroup getScaleModel() {
        return scaleModel;
    }

    protected void initComponents() {
        scaleModel = new RadioButtonGroup(MemoryUnit.values());
    }

    private void layoutPanels() {
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(createScalePanel(), c);
        c.gridy++;
        // Overrides must add to the page using the current c and increment c.gridy after each row;
        // otherwise the filler shares their last row.
        addSections(this, c);
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        add(new JPanel(), c);
    }

    protected void addSections(JPanel panel, GridBagConstraints c) {
    }

    private JPanel createScalePanel() {
        // The section title is overridable; InstanceViewSettings supplies its own.
        JPanel panel = parent.createBoxPanel(getSectionTitle(), BoxLayout.X_AXIS);
        scaleModel.addAllTo(panel);
        return panel;
    }

    protected String getSectionTitle() {
        return "Size Scale";
    }
}
