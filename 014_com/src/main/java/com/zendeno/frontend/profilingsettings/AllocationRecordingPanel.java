package com.zendeno.frontend.profilingsettings;

import com.welneria.framework.gui.ComponentGroup;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.core.recording.tree.AllocTreeCollection;
import com.zendeno.frontend.session.SessionAwarePanel;
import com.zendeno.settings.SessionConfig;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Settings page for the allocation tree recording type and for recording allocation times. Values
 * move between the widgets and SessionConfig in applyChanges and loadSettings.
 */
public class AllocationRecordingPanel extends SessionAwarePanel {
    /**
     * Public so the checkbox can be found by name.
     */
    public static final String recordAllocationTimesName = "recordAllocationTimes";

    private static final String heapWalkerDocLink = "zendeno.heapWalker";

    private RadioButtonGroup<AllocTreeCollection> recordingTypeCombo;
    private JCheckBox allocationTimesCheckBox;

    /**
     * Constructor for the allocation recording panel.
     *
     * @param session the profiling settings dialog context in which to load the allocation recording panel
     */
    public AllocationRecordingPanel(ProfilingSettingsDialog session) {
        super(session);
        // Components must exist before layout adds them.
        createComponents();
        layoutComponents();
    }

    /**
     * Applies changes to the profiling settings dialog for the allocation recording panel.
     *
     * @return true, since the settings are applied
     */
    @Override
    protected boolean applyChanges() {
        SessionConfig sessionConf = getPage().getSessionConf();

        AllocTreeCollection treeCollection = recordingTypeCombo.getSelected();
        // The old value is read before the setter overwrites it, so recordChange sees the real
        // change.
        recordChange(treeCollection, sessionConf.getAllocTreeRecordingType());
        sessionConf.setAllocTreeRecordingType(treeCollection);

        // Same order for the checkbox: record first, then store.
        recordChange(allocationTimesCheckBox.isSelected(),
                        sessionConf.isRecordAllocationTimes());
        sessionConf.setRecordAllocationTimes(allocationTimesCheckBox.isSelected());
        return true;
    }

    /**
     * Loads the settings for the allocation recording panel.
     */
    @Override
    protected void loadSettings() {
        SessionConfig sessionConf = getPage().getSessionConf();
        // Plain copy from SessionConfig. No dependent enabled state needs refreshing here, unlike
        // the auto-tuning panel.
        recordingTypeCombo.setSelected(sessionConf.getAllocTreeRecordingType());
        allocationTimesCheckBox.setSelected(sessionConf.isRecordAllocationTimes());
    }

    /**
     * Creates the components for the allocations recording panel.
     */
    private void createComponents() {
        recordingTypeCombo = new RadioButtonGroup<AllocTreeCollection>(AllocTreeCollection.values());
        allocationTimesCheckBox = new JCheckBox("Record object allocation times");
        allocationTimesCheckBox.setName(recordAllocationTimesName);
    }

    /**
     * Positions the components on the allocations recording panel.
     */
    private void layoutComponents() {
        setLayout(new MigLayout("insets 0, wrap, fillx"));
        add(createRecordingTypePanel(), "growx");
        add(createAllocationTimesPanel(), "growx");
    }

    /**
     * Creates the recording type panel.
     *
     * @return the recording type panel
     */
    private JPanel createRecordingTypePanel() {
        JPanel panel = SwingLafUtils.createTitledPanel("Recording Type");
        panel.setLayout(new MigLayout("insets 0, wrap", "[][]", ""));
        panel.add(new JLabel("Record allocations of: "));
        recordingTypeCombo.layoutInto(panel, null, "skip|", "skip|");
        return panel;
    }

    /**
     * Creates the allocation times panel.
     *
     * @return the allocation times panel
     */
    private JPanel createAllocationTimesPanel() {
        JPanel panel = SwingLafUtils.createTitledPanel("Allocation times");
        panel.setLayout(new MigLayout("insets 0, wrap, fillx"));
        // "split 2" keeps the checkbox and its explanation in one cell.
        panel.add(allocationTimesCheckBox, "split 2");
        // The link target is the heap walker help key, and the group is tied to the checkbox.
        panel.add(new ComponentGroup("Recording allocations times is required if you would like to use the "
                                             + "\"Time\" view in the <a href=\"" + heapWalkerDocLink + "\">"
                                             + "heap walker</a> or see see allocation times in the references view.",
                                     new JComponent[]{allocationTimesCheckBox}));
        return panel;
    }
}
