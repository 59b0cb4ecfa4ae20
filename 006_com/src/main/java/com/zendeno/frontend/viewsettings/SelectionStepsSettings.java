/*
 * Heap walker settings page with two check boxes, one for selection steps and one for the view
 * helper dialog on new object sets, stored in the session's snapshot options view. isComplete
 * writes both values and onReset reads them back, each time fetching the view through the settings
 * host, which must be a FrontendFrame. The constructor assigns parent before building anything,
 * because the titled panel comes from the parent's createTabPanel.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.PagePanel;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.session.view.SnapshotView;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

class SelectionStepsSettings extends PagePanel {
    private JCheckBox helperDialogBox;
    private JCheckBox selectionStepsBox;
    final HeapWalkerSettings parent;

    SelectionStepsSettings(HeapWalkerSettings parent) {
        super(parent);
        this.parent = parent;
        createComponents();
        layoutComponents();
    }

    @Override
    public boolean isComplete() {
        SnapshotView snapshotView = ((FrontendFrame) parent.getSettingsHost()).getSession2().getSnapshotOptionsView();
        snapshotView.setShowHelperDialog(helperDialogBox.isSelected());
        snapshotView.setShowSelectionSteps(selectionStepsBox.isSelected());
        return true;
    }

    @Override
    protected void onReset() {
        SnapshotView snapshotView = ((FrontendFrame) parent.getSettingsHost()).getSession2().getSnapshotOptionsView();
        helperDialogBox.setSelected(snapshotView.isShowHelperDialog());
        selectionStepsBox.setSelected(snapshotView.isShowSelectionSteps());
    }

    private void createComponents() {
        helperDialogBox = new JCheckBox("Show view helper dialog for new object sets");
        selectionStepsBox = new JCheckBox("Show selection steps");
    }

    private void layoutComponents() {
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        // Row 0 holds the panel; the filler below it, with weighty 1, takes all remaining height
        // so the panel stays at the top.
        add(createSelectionStepsPanel(), c);
        c.gridy++;
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        add(new JPanel(), c);
    }

    private JPanel createSelectionStepsPanel() {
        JPanel panel = parent.createTabPanel("Selection Steps");
        // Because of this add order, the selection steps box appears above the helper dialog box,
        // regardless of which was created first.
        panel.add(selectionStepsBox);
        panel.add(helperDialogBox);
        return panel;
    }
}
