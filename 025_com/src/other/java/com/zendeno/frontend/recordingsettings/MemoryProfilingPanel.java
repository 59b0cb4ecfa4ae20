/*
 * Settings page for memory profiling. loadSettings fills the allocation type radio group, the
 * embedded AllocationSamplingPanel and the allocation-times checkbox from the session config.
 * applyChanges writes these values back and also sends the new allocation config to every open
 * window that uses this config. The constructor creates the controls before laying them out,
 * because the layout adds them.
 */
package com.zendeno.frontend.recordingsettings;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.HelpText;
import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.config.SessionConfig;
import com.zendeno.core.jfr.AgentChannel;
import com.zendeno.core.jfr.AllocationConfig;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.recording.tree.AllocTreeCollection;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendWindow;
import com.zendeno.frontend.tags.ConfigPanel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.tags.PanelContext;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class MemoryProfilingPanel extends ConfigPanel {

    public static final String RECORD_ALLOCATION_TIMES_NAME = "recordAllocationTimes";

    public static final String memoryViewTitle = FrontendMessages.getMessage("memory.profiling.view.title");
    /**
     * Used as the href of the heap walker link in the allocation-times help text.
     */
    private static final String heapWalkerLink = "zendeno.heapWalker";

    private RadioButtonGroup<AllocTreeCollection> allocationTypeSelector;
    private AllocationSamplingPanel samplingPanel;
    private JCheckBox recordTimesCheckBox;

    public MemoryProfilingPanel(PanelContext panelContext) {
        super(panelContext);
        initialize();
        layoutPanels();
    }

    @Override
    public String getTitle() {
        return memoryViewTitle;
    }

    @Override
    protected boolean applyChanges() {
        SessionConfig config = getSessionContext().getSessionConf();

        AllocTreeCollection type = allocationTypeSelector.getSelectedValue();
        checkModified(type, config.getAllocTreeRecordingType());
        config.setAllocTreeRecordingType(type);

        // The allocation config is stored without a checkModified call, unlike the allocation type
        // and the times flag.
        AllocationConfig allocationConfig = samplingPanel.readConfig();
        config.setAllocationConfig(allocationConfig);
        // Each window for this config gets the new allocation settings through its agent channel,
        // when it has one. settingsChanged is called on its view controller whether or not a
        // channel exists.
        for (FrontendWindow w : FrontendApplication.getInstance().getWindows(config)) {
            AgentChannel channel = w.getAgentChannel();
            if (channel != null) {
                channel.execute(CommandType.CHANGE_ALLOCATION_SETTINGS, allocationConfig);
            }
            w.getViewController().settingsChanged();
        }

        checkModified(recordTimesCheckBox.isSelected(), config.isChronoHeap());
        config.setChronoHeap(recordTimesCheckBox.isSelected());

        return true;
    }

    @Override
    public void loadSettings() {
        SessionConfig config = getSessionContext().getSessionConf();
        allocationTypeSelector.setSelectedValue(config.getAllocTreeRecordingType());

        AllocationConfig allocationConfig = config.getAllocationConfig();
        // The sampling panel turns the stored interval into its radio selection and spinner value.
        samplingPanel.loadConfig(allocationConfig);

        recordTimesCheckBox.setSelected(config.isChronoHeap());
    }

    private void initialize() {
        allocationTypeSelector = new RadioButtonGroup<AllocTreeCollection>(AllocTreeCollection.values());
        samplingPanel = new AllocationSamplingPanel();
        recordTimesCheckBox = new JCheckBox(FrontendMessages.getMessage("record.allocation.times.label"));
        recordTimesCheckBox.setName(RECORD_ALLOCATION_TIMES_NAME);
    }

    private void layoutPanels() {
        setLayout(new MigLayout("insets 0, wrap, fillx"));

        add(createAllocationTypePanel(), "growx");
        add(createRecordingOptionsPanel(), "growx");
    }

    private JPanel createAllocationTypePanel() {
        JPanel typePanel = SwingLafUtils.createTitledPanel(FrontendMessages.getMessage("allocation.recording.type.title"));
        typePanel.setLayout(new MigLayout("insets 0, wrap", "[][]"));
        typePanel.add(new JLabel(FrontendMessages.getMessage("record.allocations.of.label")));
        allocationTypeSelector.addToPanel(typePanel, null, "skip|", "skip|");
        return typePanel;
    }

    private JPanel createRecordingOptionsPanel() {
        JPanel optionsPanel = SwingLafUtils.createTitledPanel(FrontendMessages.getMessage("recording.options.title"));
        optionsPanel.setLayout(new MigLayout("insets 0, wrap", "[][grow]"));

        optionsPanel.add(new JLabel(FrontendMessages.getMessage("recording.rate.label")));
        // The sampling panel takes the growing second column, next to its label.
        optionsPanel.add(samplingPanel);

        // "newline unrel, spanx" puts the checkbox on a new row after an unrelated-size gap,
        // spanning both columns.
        HelpText.addWithHelp(recordTimesCheckBox,
                "newline unrel, spanx",
                optionsPanel,
                FrontendMessages.getText("memory.profiling.settings.heap.time.recording",
                        "Recording allocations times is required if you would like to use the \"Time\" view in the " +
                                "<a href=\"" + heapWalkerLink + "\">heap walker</a> or see see allocation times in the references view."));
        return optionsPanel;
    }

}
