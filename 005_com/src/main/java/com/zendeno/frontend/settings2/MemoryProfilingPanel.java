/*
 * Settings page for memory profiling of a session. onActivate copies three values from the session
 * configuration into widgets: the allocation recording type, the allocation sampling settings and
 * the record-times flag. applySettings writes those values back. The sampling controls sit in an
 * embedded AllocationSettingsPanel, which converts between its widgets and an AllocationSettings
 * value. On apply, the new allocation settings are also sent to each window context that
 * findWindowsForSession returns for this session, and each such window's main view is refreshed.
 */
package com.zendeno.frontend.settings2;

import com.welneria.framework.gui.ComponentHelper;
import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.core.alloctree.AllocTreeRecordingType;
import com.zendeno.core.base.AgentConnection;
import com.zendeno.core.base.AllocationSettings;
import com.zendeno.core.base.CommandType;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.panels.SettingsHost;
import com.zendeno.frontend.panels.SettingsView;
import com.zendeno.settings.SessionConfig2;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class MemoryProfilingPanel extends SettingsView {

    /**
     * Public component name given to the record-times check box, so other code can refer to that
     * box by name.
     */
    public static final String RECORD_ALLOCATION_TIMES_NAME = "recordAllocationTimes";

    public static final String TITLE = FrontendMessages.getMessage("memory.profiling.view.title");

    /**
     * Used as the href of the link in the record-times help text, in place of a URL.
     */
    private static final String HEAP_WALKER_KEY = "zendeno.heapWalker";

    private EnumRadioButtonGroup<AllocTreeRecordingType> allocationTypeSelector;
    private AllocationSettingsPanel allocationSettingsPanel;
    private JCheckBox recordTimesCheckBox;

    public MemoryProfilingPanel(SettingsHost host) {
        super(host);

        // Components must exist before layoutPanel adds them, so creation comes first. Widget
        // values keep their defaults until onActivate loads the session configuration.
        createComponents();
        layoutPanel();
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    protected boolean applySettings() {
        SessionConfig2 sc = getOwner().getSessionConf();

        AllocTreeRecordingType allocationType = allocationTypeSelector.getSelected();
        // checkModified gets the stored value while it is still the old one, before the setter
        // overwrites it, so it sees old against new.
        checkModified(allocationType, sc.getAllocationRecordingType());
        sc.setAllocationRecordingType(allocationType);

        AllocationSettings allocationSettings = allocationSettingsPanel.getSettings();
        // Allocation settings are stored without a checkModified call. They are pushed to the
        // session's windows on every apply, whether or not they changed.
        sc.setAllocationSettings(allocationSettings);

        // Each window bound to this session gets the new sampling settings through a
        // CHANGE_ALLOCATION_SETTINGS command. A window without an agent connection skips the
        // command, but its main view is still refreshed.
        for (FrontendContext context : FrontendApplication.getInstance().findWindowsForSession(sc)) {
            AgentConnection connection = context.getAgentConnection();
            if (connection != null) {
                connection.execute(CommandType.CHANGE_ALLOCATION_SETTINGS, allocationSettings);
            }
            context.getMainView().refresh();
        }

        checkModified(recordTimesCheckBox.isSelected(), sc.isRecordAllocationTimes());
        sc.setRecordAllocationTimes(recordTimesCheckBox.isSelected());

        return true;
    }

    @Override
    public void onActivate() {
        SessionConfig2 sc = getOwner().getSessionConf();
        allocationTypeSelector.setSelected(sc.getAllocationRecordingType());
        allocationSettingsPanel.setSettings(sc.getAllocationSettings());
        recordTimesCheckBox.setSelected(sc.isRecordAllocationTimes());
    }

    private void createComponents() {
        // Radio buttons are generated from all AllocTreeRecordingType constants, so a new constant
        // adds a button here.
        allocationTypeSelector = new EnumRadioButtonGroup<>(AllocTreeRecordingType.values());

        allocationSettingsPanel = new AllocationSettingsPanel();

        recordTimesCheckBox = new JCheckBox(FrontendMessages.getMessage("record.allocation.times.label"));
        recordTimesCheckBox.setName(RECORD_ALLOCATION_TIMES_NAME);
    }

    private void layoutPanel() {
        setLayout(new MigLayout("insets 0, wrap, fillx"));
        add(createAllocationTypePanel(), "growx");
        add(createRecordingOptionsPanel(), "growx");
    }

    private JPanel createAllocationTypePanel() {
        JPanel panel = SwingUtils.createTitledPanel(FrontendMessages.getMessage("allocation.recording.type.title"));
        panel.setLayout(new MigLayout("insets 0, wrap", "[][]"));

        panel.add(new JLabel(FrontendMessages.getMessage("record.allocations.of.label")));
        allocationTypeSelector.addToPanel(panel, null, "skip|", "skip|");

        return panel;
    }

    private JPanel createRecordingOptionsPanel() {
        JPanel panel = SwingUtils.createTitledPanel(FrontendMessages.getMessage("recording.options.title"));
        panel.setLayout(new MigLayout("insets 0, wrap", "[][grow]"));

        panel.add(new JLabel(FrontendMessages.getMessage("recording.rate.label")));
        panel.add(allocationSettingsPanel);

        // The check box and its linked help text go on a new row after an unrelated gap, spanning
        // both columns.
        ComponentHelper.addWithLinkHelp(
                recordTimesCheckBox,
                "newline unrel, spanx", panel,
                FrontendMessages.getText("memory.profiling.settings.heap.time.recording", "Recording allocations times is required if you would like to use the \"Time\" view in the <a href=\"" + HEAP_WALKER_KEY + "\">heap walker</a> or see see allocation times in the references view.")
        );

        return panel;
    }
}
