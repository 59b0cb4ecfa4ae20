/*
 * Settings tab for two memory-recording options held in the dialog's shared FilterSettings: which
 * allocations are recorded, chosen with a radio group over the AllocTreeCollection values, and
 * whether allocation times are recorded. load copies the stored values into the controls.
 * checkSubmittable writes them back and first passes each new and old value to the base class
 * change markers. The constructor must build the components before laying them out, because the
 * layout methods add the fields that createComponents fills.
 */
package com.zendeno.frontend.profiling;

import com.sylanex.widgets.EnumRadioGroup;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.MultiLineLabel;
import com.zendeno.core.comm.command.AllocTreeCollection;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.settings.ProbePanelBase;
import com.zendeno.model.FilterSettings;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class MemoryProfilingPanel extends ProbePanelBase {
    /**
     * Help key passed to GuiHelper.enableHelp, which ties the whole tab to one help topic.
     */
    private static final String MEMORY_KEY = "zendeno.sessions.profiling.memory";

    private EnumRadioGroup<AllocTreeCollection> allocationTypeGroup;
    private JCheckBox allocationTimesBox;

    public MemoryProfilingPanel(ProfilingSettingsDialog parentDialog) {
        super(parentDialog);
        
        // Must run before layoutComponents, which adds these fields; in the other order the layout
        // would be given null components.
        createComponents();
        layoutComponents();
    }

    @Override
    protected boolean checkSubmittable() {
        FilterSettings settings = getParentDialog().getSettings();

        AllocTreeCollection allocStrategy = allocationTypeGroup.getSelected();
        // The marker compares the new value with the stored one, so it has to run before the
        // setter; afterwards both values would be equal and no change would be flagged.
        markEnumChanged(allocStrategy, settings.getAllocStrategy());
        settings.setAllocStrategy(allocStrategy);

        markBooleanChanged(allocationTimesBox.isSelected(), settings.isAllocationTimes());
        settings.setAllocationTimes(allocationTimesBox.isSelected());

        // Nothing on this tab can fail validation, so this tab never blocks submission.
        return true;
    }

    @Override
    protected void load() {
        FilterSettings settings = getParentDialog().getSettings();

        allocationTypeGroup.setSelected(settings.getAllocStrategy());
        allocationTimesBox.setSelected(settings.isAllocationTimes());
    }

    private void createComponents() {
        // Creates one radio button per AllocTreeCollection constant; createRecordingTypePanel
        // fetches three of them by constant.
        allocationTypeGroup = new EnumRadioGroup<AllocTreeCollection>(AllocTreeCollection.values());

        allocationTimesBox = new JCheckBox("Record object allocation times");
    }

    private void layoutComponents() {
        setLayout(new MigLayout("insets 0, wrap, fillx"));

        add(createRecordingTypePanel(), "growx");
        add(createAllocationTimesPanel(), "growx");

        GuiHelper.enableHelp(this, MEMORY_KEY);
    }

    private JPanel createRecordingTypePanel() {
        JPanel section = SwingLafUtils.createTitledPanel("Recording Type");
        section.setLayout(new MigLayout("insets 0, wrap", "[][]", ""));

        section.add(new JLabel("Record allocations of: "));
        section.add(allocationTypeGroup.getButton(AllocTreeCollection.LIVE_ONLY));
        // "skip" leaves the label's column empty, so the second and third choices line up under
        // the first one in the second column.
        section.add(allocationTypeGroup.getButton(AllocTreeCollection.LIVE_AND_GCED_WO_CLASS_RES), "skip");
        section.add(allocationTypeGroup.getButton(AllocTreeCollection.LIVE_AND_GCED), "skip");
        return section;
    }

    private JPanel createAllocationTimesPanel() {
        JPanel allocationTimesPanel = SwingLafUtils.createTitledPanel("Allocation times");
        allocationTimesPanel.setLayout(new MigLayout("insets 0, wrap, fillx"));
        allocationTimesPanel.add(allocationTimesBox, "wrap 0");
        allocationTimesPanel.add(new MultiLineLabel("Recording allocations times is required if you would like to use the \"Time\" view in the heap walker.\n").
            getComponent(), "growx, gapleft " + CHECK_BOX_WIDTH);
        return allocationTimesPanel;
    }
}
