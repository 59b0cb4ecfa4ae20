/*
 * Heap walker settings page holding a reference object IDs check box and a warning threshold
 * spinner, both stored in the session's throughput view. isComplete writes them and onReset reads
 * them back, each time fetching the view through the settings host, which must be a FrontendFrame.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.PagePanel;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.session.view.ThroughputView;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;

import net.miginfocom.swing.MigLayout;

class ReferenceWarningSettings extends PagePanel {
    private JCheckBox showObjectIdsBox;
    private JSpinner warningThresholdSpinner;
    final HeapWalkerSettings parent;

    ReferenceWarningSettings(HeapWalkerSettings parent) {
        super(parent);
        this.parent = parent;
        // Components are created only after parent is assigned, because createComponents needs it
        // for createLimitSpinner.
        createComponents();
        layoutComponents();
    }

    @Override
    public boolean isComplete() {
        ThroughputView throughputView = ((FrontendFrame) parent.getSettingsHost()).getSession2().getThroughputView();
        throughputView.setShowReferenceObjectIds(showObjectIdsBox.isSelected());
        // The cast needs the spinner from createLimitSpinner to hold Integer values.
        throughputView.setWarningThreshold(((Integer) warningThresholdSpinner.getValue()).intValue());
        return true;
    }

    @Override
    protected void onReset() {
        ThroughputView throughputView = ((FrontendFrame) parent.getSettingsHost()).getSession2().getThroughputView();
        showObjectIdsBox.setSelected(throughputView.isShowReferenceObjectIds());
        warningThresholdSpinner.setValue(throughputView.getWarningThreshold());
    }

    private void createComponents() {
        showObjectIdsBox = new JCheckBox("Show object IDs");
        warningThresholdSpinner = parent.createLimitSpinner();
    }

    private void layoutComponents() {
        // The check box spans both columns; the label and spinner then share the next row after an
        // unrelated gap.
        setLayout(new MigLayout("insets 3, wrap", "[][]", "[]unrel[]"));
        add(showObjectIdsBox, "spanx");
        add(new JLabel("Warning threshold for opening references:"));
        add(warningThresholdSpinner);
    }
}
