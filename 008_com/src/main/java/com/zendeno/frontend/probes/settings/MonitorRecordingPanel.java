/*
 * Edits a TriggerHeapdumpAction through four checkboxes: full GC (labelled as removing
 * unreferenced objects), only recorded objects, primitive data and retained sizes. update loads
 * all four from the action, and reset writes them back before super.reset(). The retained-size box
 * is enabled only while the remove-unreferenced box is selected. This is re-evaluated both when
 * the user clicks that box and at the end of update.
 */
package com.zendeno.frontend.probes.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import com.zendeno.action.TriggerHeapdumpAction;

public class MonitorRecordingPanel extends TriggerPanel {
    private JCheckBox removeUnreferencedCheck;
    private JCheckBox selectRecordedCheck;
    private JCheckBox primitiveDataCheck;
    private JCheckBox retainedSizeCheck;

    public MonitorRecordingPanel(ActionTablePanel owner) {
        super(owner);
    }

    @Override
    public void reset() {
        TriggerHeapdumpAction settings = getSettings();
        settings.setFullGc(removeUnreferencedCheck.isSelected());
        settings.setOnlyRecordedObjects(selectRecordedCheck.isSelected());
        settings.setRecordPrimitiveData(primitiveDataCheck.isSelected());
        // The retained-size value is written even when its checkbox is disabled, so a selected but
        // disabled box is still stored as true.
        settings.setCalculateRetainedSizes(retainedSizeCheck.isSelected());
        super.reset();
    }

    @Override
    protected void update() {
        super.update();

        TriggerHeapdumpAction settings = getSettings();

        removeUnreferencedCheck.setSelected(settings.isFullGc());
        selectRecordedCheck.setSelected(settings.isOnlyRecordedObjects());
        primitiveDataCheck.setSelected(settings.isRecordPrimitiveData());
        retainedSizeCheck.setSelected(settings.isCalculateRetainedSizes());

        // Needed because setSelected above does not fire ActionListeners, so the listener added in
        // installFocusHandler would not react to the loaded value.
        updateRetainedSizeEnabled();
    }

    private TriggerHeapdumpAction getSettings() {
        return (TriggerHeapdumpAction) getItem();
    }

    @Override
    protected void initRenderer() {
        super.initRenderer();
        removeUnreferencedCheck = new JCheckBox("Remove unreferenced and weakly referenced objects");
        selectRecordedCheck = new JCheckBox("Select recorded objects");
        primitiveDataCheck = new JCheckBox("Record primitive data");
        retainedSizeCheck = new JCheckBox("Calculate retained sizes");

        styleComponent(removeUnreferencedCheck);
        styleComponent(selectRecordedCheck);
        styleComponent(primitiveDataCheck);
        styleComponent(retainedSizeCheck);
    }

    @Override
    protected void installFocusHandler() {
        super.installFocusHandler();
        // Fires on user clicks, keeping the dependent checkbox in step while the panel is being
        // edited.
        removeUnreferencedCheck.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                updateRetainedSizeEnabled();
            }
        });

    }

    // Retained sizes can only be calculated if unreferenced objects are removed
    private void updateRetainedSizeEnabled() {
        retainedSizeCheck.setEnabled(removeUnreferencedCheck.isSelected());
    }

    @Override
    protected JComponent createBody() {
        JPanel result = new JPanel(new MigLayout("insets 0, wrap", "[]",
                "[]4[]4[]0[]0[]"));
        styleComponent(result);
        // The recorded-objects box sits above the titled group that holds the other three options.
        result.add(selectRecordedCheck);
        result.add(createOverheadPanel());
        return result;
    }

    private JComponent createOverheadPanel() {
        // The rows have no gap, so the three options stack tightly inside the titled border.
        JPanel result = createTitledPanel("Overhead Options", new MigLayout(
                "insets 0, wrap", "[grow]",
                "[]0[]0[]"));
        result.add(removeUnreferencedCheck);
        result.add(retainedSizeCheck);
        result.add(primitiveDataCheck);
        return result;
    }
}
