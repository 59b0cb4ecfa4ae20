/*
 * Builds the memory options panel of the profiling settings dialog: which allocations are recorded
 * and whether allocation times are recorded. onReset copies both values from the session returned
 * by getSettingsPage().getSession2() into the widgets, and computeEnabled copies them back, always
 * returning true. No listeners are attached and no widget depends on another, so the panel has no
 * enabled-state logic.
 */
package com.zendeno.frontend.profiling;

import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.WrappingTextLabel;
import com.zendeno.core.comm.command.AllocTreeCollection;
import com.zendeno.frontend.settings.AbstractOptionPanel;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.session.Session;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class MemorySettingsPanel extends AbstractOptionPanel {
    private static final String HELP_ID = "zendeno.sessions.profiling.memory";
    private RadioButtonGroup recordingTypeGroup;
    private JCheckBox allocationTimesCheckBox;

    public MemorySettingsPanel(ProfilingSettingsDialog aDialog) {
        super(aDialog);
        // The widgets must exist before buildLayout places them.
        initialize();
        buildLayout();
    }

    @Override
    protected boolean computeEnabled() {
        // Each check call gets the stored value before the setter overwrites it.
        Session config = getSettingsPage().getSession2();
        AllocTreeCollection recordingType = (AllocTreeCollection)recordingTypeGroup.getSelected();
        checkEnumChanged(recordingType, config.getAllocTreeRecordingType());
        config.setAllocTreeRecordingType(recordingType);
        checkBooleanChanged(allocationTimesCheckBox.isSelected(), config.isChronoHeap());
        config.setChronoHeap(allocationTimesCheckBox.isSelected());
        return true;
    }

    @Override
    protected void onReset() {
        Session config = getSettingsPage().getSession2();
        recordingTypeGroup.setSelected(config.getAllocTreeRecordingType());
        allocationTimesCheckBox.setSelected(config.isChronoHeap());
    }

    private void initialize() {
        recordingTypeGroup = new RadioButtonGroup(AllocTreeCollection.values());
        allocationTimesCheckBox = new JCheckBox("Record object allocation times");
    }

    private void buildLayout() {
        setLayout(new MigLayout("insets 0, wrap, fillx"));
        add(createRecordingTypePanel(), "growx");
        add(createAllocationTimesPanel(), "growx");
        FrontendUtil.enableHelp(this, "zendeno.sessions.profiling.memory");
    }

    private JPanel createRecordingTypePanel() {
        JPanel panel = SwingUtils.createTitledPanel("Recording Type");
        // Two columns: the label goes in column 0 and the buttons in column 1. skip on the later
        // buttons leaves column 0 empty, so all three buttons stack under one another.
        panel.setLayout(new MigLayout("insets 0, wrap", "[][]", ""));
        panel.add(new JLabel("Record allocations of: "));
        panel.add(recordingTypeGroup.getButton(AllocTreeCollection.LIVE_ONLY));
        panel.add(recordingTypeGroup.getButton(AllocTreeCollection.LIVE_AND_GCED_WO_CLASS_RES), "skip");
        panel.add(recordingTypeGroup.getButton(AllocTreeCollection.LIVE_AND_GCED), "skip");
        return panel;
    }

    private JPanel createAllocationTimesPanel() {
        JPanel panel = SwingUtils.createTitledPanel("Allocation times");
        panel.setLayout(new MigLayout("insets 0, wrap, fillx"));
        // wrap 0 removes the row gap so the note sits directly under the checkbox, and the gapleft
        // of checkBoxWidth aligns the note with the checkbox text.
        panel.add(allocationTimesCheckBox, "wrap 0");
        panel.add(
            new WrappingTextLabel(
                "Recording allocations times is required if you would like to use the \"Time\" "
                + "view in the heap walker.\n"
            )
                .useSmallerFont(),
            "growx, gapleft "+checkBoxWidth
        );
        return panel;
    }
}
