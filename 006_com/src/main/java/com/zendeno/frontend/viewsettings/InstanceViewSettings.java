/*
 * Heap walker settings page for instance views. It extends the size scale page with check boxes
 * for object IDs, the declaring class and compact collection references, plus a spinner for the
 * instance block size. isComplete writes all five values into the session's throughput view and
 * onReset reads them back, both fetching the view through the settings host, which must be a
 * FrontendFrame. The controls are built in initComponents and placed by addSections as an instance
 * views panel and a common options panel below the scale row.
 */
package com.zendeno.frontend.viewsettings;

import com.zendeno.chart.options.MemoryUnit;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.session.view.ThroughputView;

import com.welneria.framework.gui.SwingUtils;

import java.awt.GridBagConstraints;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

import net.miginfocom.swing.MigLayout;

class InstanceViewSettings extends SizeScaleSettingsBase {
    private JCheckBox showObjectIdsBox;
    private JCheckBox declaringClassBox;
    private JSpinner instanceBlockSizeSpinner;
    private JCheckBox compactReferencesBox;
    final HeapWalkerSettings parent4;

    InstanceViewSettings(HeapWalkerSettings parent4) {
        super(parent4);
        this.parent4 = parent4;
    }

    @Override
    public boolean isComplete() {
        ThroughputView throughputView = ((FrontendFrame) parent4.getSettingsHost()).getSession2().getThroughputView();
        throughputView.setUnit((MemoryUnit) getScaleModel().getSelectedValue());
        throughputView.setShowObjectIds(showObjectIdsBox.isSelected());
        throughputView.setShowDeclaringClass(declaringClassBox.isSelected());
        // The cast requires the spinner made by createLimitSpinner to hold Integer values; any
        // other Number type would throw ClassCastException.
        throughputView.setInstanceBlockSize(((Integer) instanceBlockSizeSpinner.getValue()).intValue());
        throughputView.setCompactReferences(compactReferencesBox.isSelected());
        return true;
    }

    @Override
    protected void onReset() {
        ThroughputView throughputView = ((FrontendFrame) parent4.getSettingsHost()).getSession2().getThroughputView();
        getScaleModel().setSelectedValue(throughputView.getUnit());
        showObjectIdsBox.setSelected(throughputView.isShowObjectIds());
        declaringClassBox.setSelected(throughputView.isShowDeclaringClass());
        // The int is boxed to Integer, which matches the type isComplete expects when reading it
        // back.
        instanceBlockSizeSpinner.setValue(throughputView.getInstanceBlockSize());
        compactReferencesBox.setSelected(throughputView.isCompactReferences());
    }

    // runs from the base constructor, before parent4 is assigned
    @Override
    protected void initComponents() {
        super.initComponents();
        showObjectIdsBox = new JCheckBox("Show object IDs");
        declaringClassBox = new JCheckBox("Show declaring class if different from actual class");
        // This uses the base's parent field, which is set before initComponents is called; none of
        // these fields has an initializer, so the values set here are kept.
        instanceBlockSizeSpinner = parent.createLimitSpinner();
        compactReferencesBox = new JCheckBox("Compact representation of incoming references to collections");
    }

    @Override
    protected String getSectionTitle() {
        return "Size Scale For Cumulated Views";
    }

    @Override
    protected void addSections(JPanel panel, GridBagConstraints c) {
        // add targets this page, which is the panel the base layout passes in; with the scale on
        // row 0, these panels land on rows 1 and 2 and the filler on row 3.
        add(layoutPanels(), c);
        c.gridy++;
        add(createCommonOptionsPanel(), c);
        c.gridy++;
    }

    private JPanel layoutPanels() {
        JPanel panel = SwingUtils.createTitledPanel("Instance Views");
        // With two columns and wrap, each spanning check box gets its own row while the label and
        // spinner share one; "unrel" puts an unrelated gap before that last row.
        panel.setLayout(new MigLayout("insets 0, wrap", "[][]", "[][]unrel[]"));
        panel.add(showObjectIdsBox, "spanx");
        panel.add(declaringClassBox, "spanx");
        panel.add(new JLabel("Instance block size:"));
        panel.add(instanceBlockSizeSpinner);
        return panel;
    }

    private JPanel createCommonOptionsPanel() {
        JPanel panel = SwingUtils.createTitledPanel("Common Options");
        panel.setLayout(new MigLayout("insets 0, wrap", "[]", "[]"));
        panel.add(compactReferencesBox);
        return panel;
    }
}
