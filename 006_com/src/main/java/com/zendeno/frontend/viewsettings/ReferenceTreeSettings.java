/*
 * Heap walker settings page for reference trees. Besides the size scale, it offers object IDs, a
 * retained size bar in the dominator tree and a percentage base chosen from HeapSummaryMode.
 * isComplete writes the four values into the session's references view and onReset reads them
 * back. A RetainedSizeToggleListener on the bar check box calls updatePercentageBaseState, which
 * enables the percentage base label and radio group only while the bar is selected.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.chart.options.HeapSummaryMode;
import com.zendeno.chart.options.MemoryUnit;
import com.zendeno.session.view.ReferencesView;

import java.awt.GridBagConstraints;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

class ReferenceTreeSettings extends SizeScaleSettingsBase {
    private JCheckBox showObjectIdsBox;
    private JCheckBox retainedSizeBarBox;
    private JLabel percentageBaseLabel;
    private RadioButtonGroup percentageBaseModel;
    final HeapWalkerSettings owner;

    ReferenceTreeSettings(HeapWalkerSettings owner) {
        super(owner);
        this.owner = owner;
    }

    @Override
    public boolean isComplete() {
        ReferencesView rv = ((FrontendFrame) owner.getSettingsHost()).getSession2().getReferencesView();
        rv.setUnit((MemoryUnit) getScaleModel().getSelectedValue());
        rv.setShowObjectIds(showObjectIdsBox.isSelected());
        rv.setRetainedSizeBar(retainedSizeBarBox.isSelected());
        // The percentage base is saved even while its controls are disabled, so an earlier choice
        // is kept for when the bar is turned on again.
        rv.setPercentageBase((HeapSummaryMode) percentageBaseModel.getSelectedValue());
        return true;
    }

    @Override
    protected void onReset() {
        ReferencesView rv = ((FrontendFrame) owner.getSettingsHost()).getSession2().getReferencesView();
        getScaleModel().setSelectedValue(rv.getUnit());
        showObjectIdsBox.setSelected(rv.isShowObjectIds());
        retainedSizeBarBox.setSelected(rv.isRetainedSizeBar());
        percentageBaseModel.setSelectedValue(rv.getPercentageBase());
        // setSelected on a check box fires no ActionEvent, so the listener does not run here; the
        // enabled state is refreshed by hand instead.
        updatePercentageBaseState();
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        retainedSizeBarBox = new JCheckBox("Show retained size bar in dominator tree");
        showObjectIdsBox = new JCheckBox("Show object IDs");
        percentageBaseLabel = new JLabel("Percentage base: ");
        percentageBaseModel = new RadioButtonGroup(HeapSummaryMode.values());
        retainedSizeBarBox.addActionListener(new RetainedSizeToggleListener(this));
    }

    @Override
    protected void addSections(JPanel panel, GridBagConstraints c) {
        add(layoutPanels(), c);
        c.gridy++;
    }

    private JPanel layoutPanels() {
        JPanel panel = SwingUtils.createTitledPanel("Reference Trees");
        // The zero gap in the row constraints pulls the percentage base row up against the bar
        // check box it depends on.
        panel.setLayout(new MigLayout("insets 0", "[]", "[][]0[]"));
        panel.add(showObjectIdsBox, "wrap");
        panel.add(retainedSizeBarBox, "wrap");
        // "split" keeps the label and every radio button on one row, and the left gap indents them
        // by one radio button width.
        panel.add(percentageBaseLabel, "split, gapleft " + SwingUtils.RADIO_BUTTON_WIDTH);
        percentageBaseModel.addAllTo(panel);
        return panel;
    }

    // the percentage base can only be chosen while the retained size bar is shown
    final void updatePercentageBaseState() {
        boolean b = retainedSizeBarBox.isSelected();
        percentageBaseLabel.setEnabled(b);
        percentageBaseModel.setGroupEnabled(b);
    }
}
