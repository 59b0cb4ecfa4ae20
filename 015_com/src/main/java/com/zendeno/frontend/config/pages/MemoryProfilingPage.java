/*
 * Presents a session's memory-profiling options as a settings page: the allocation tree mode, the
 * allocation recording rate and whether allocation times are recorded. The constructor builds the
 * widgets and then lays them out. onActivate copies the current values from the host's
 * SessionConfig into the widgets, and validateSettings reads them back, records each change and
 * writes it to the same SessionConfig. The allocation settings are also pushed to every frontend
 * context open on that session, so its running views use the new rate straight away.
 */
package com.zendeno.frontend.config.pages;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.HelpText;
import com.welneria.framework.gui.SegmentedSelector;
import com.zendeno.config.SessionConfig;
import com.zendeno.core.request.AllocationSettings;
import com.zendeno.core.request.allocation.model.AllocationMode;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.dialogs.SettingsContext;
import com.zendeno.frontend.dialogs.SettingsPanel;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class MemoryProfilingPage extends SettingsPanel {
    /**
     * Given to the allocation-times check box with setName, so the box has a fixed component name
     * that can be looked up.
     */
    public static final String ALLOCATION_TIMES_NAME = "recordAllocationTimes";

    public static final String TITLE = "Memory Profiling";

    /**
     * Used as the href of the heap walker link in the help text of the allocation-times check box.
     */
    private static final String HEAP_WALKER_LINK = "zendeno.heapWalker";

    private SegmentedSelector<AllocationMode> allocationTreeTypeSelector;
    private AllocationSettingsPanel recordingRateEditor;
    private JCheckBox recordAllocationTimesBox;

    public MemoryProfilingPage(SettingsContext host) {
        super(host);

        // Creation must come before layout, because layoutComponents adds these fields to panels
        // and Container.add throws on a null component.
        createComponents();
        layoutComponents();
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    protected boolean validateSettings() {
        SessionConfig sessionConf = getHost().getSessionConf();

        AllocationMode allocationMode = allocationTreeTypeSelector.getSelectedItem();
        // The stored mode is read as the second argument before the setter below overwrites it, so
        // the recorded change compares the selection with the value the session still holds.
        recordChange(allocationMode, sessionConf.getAllocationMode());
        sessionConf.setAllocationMode(allocationMode);

        AllocationSettings allocationSettings = recordingRateEditor.getSettings();
        sessionConf.setAllocationSettings(allocationSettings);
        // push the new recording rate to all open frontends of this session
        for (FrontendContext context : FrontendApplication.getInstance().getContextsForSession(sessionConf)) {
            // Each context gets the same AllocationSettings object and then refreshes its views;
            // these are the only settings on this page that are applied to running frontends as
            // well as stored.
            context.getAllocationRecorder().updateAllocationSettings(allocationSettings);
            context.getViews().refresh();
        }

        recordBooleanChange(recordAllocationTimesBox.isSelected(), sessionConf.isRecordAllocationTimes());
        sessionConf.setRecordAllocationTimes(recordAllocationTimesBox.isSelected());

        return true;
    }

    @Override
    public void onActivate() {
        SessionConfig sessionConf = getHost().getSessionConf();

        allocationTreeTypeSelector.setSelectedItem(sessionConf.getAllocationMode());
        // Loading mirrors validateSettings and reads back each value that method writes, so every
        // widget reflects the session when the page is shown.
        recordingRateEditor.applySettings(sessionConf.getAllocationSettings());

        recordAllocationTimesBox.setSelected(sessionConf.isRecordAllocationTimes());
    }

    private void createComponents() {
        // The selector is built from every AllocationMode constant, in declaration order.
        allocationTreeTypeSelector = new SegmentedSelector<AllocationMode>(AllocationMode.values());

        recordingRateEditor = new AllocationSettingsPanel();

        recordAllocationTimesBox = new JCheckBox("Record object allocation times");
        recordAllocationTimesBox.setName(ALLOCATION_TIMES_NAME);
    }

    private void layoutComponents() {
        setLayout(new MigLayout("insets 0, wrap, fillx"));

        add(createAllocationTypePanel(), "growx");
        add(createRecordingOptionsPanel(), "growx");
    }

    private JPanel createAllocationTypePanel() {
        JPanel panel = EditorUiUtils.createTitledPanel("Allocation Tree Recording Type");
        panel.setLayout(new MigLayout("insets 0, wrap", "[][]"));

        panel.add(new JLabel("Record allocations of:"));
        allocationTreeTypeSelector.addAllButtons(panel, null, "skip|", "skip|");

        return panel;
    }

    private JPanel createRecordingOptionsPanel() {
        JPanel panel = EditorUiUtils.createTitledPanel("Recording options");
        panel.setLayout(new MigLayout("insets 0, wrap", "[][grow]"));

        panel.add(new JLabel("Recording rate:"));
        panel.add(recordingRateEditor);

        // The check box starts a new row after an unrelated-component gap and spans both columns,
        // below the rate row.
        HelpText.addWithHelp(recordAllocationTimesBox, "newline unrel, spanx", panel,
                "Recording allocations times is required if you would like to use " + "the \"Time\" view in the <a href=\""
                        + HEAP_WALKER_LINK + "\">heap walker</a> or see see allocation times in "
                        + "the references view.");

        return panel;
    }

}
