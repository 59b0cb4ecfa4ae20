/*
 * Dialog for the method outlier view settings: two time-scale selectors and a "Thresholds" group
 * with a maximum-time threshold plus its unit and a minimum invocation count. loadSettings copies
 * the five values from the MethodViewSettings into the controls, and saveSettings copies them
 * back. Both fetch the settings object afresh from the session settings each time. Saving cannot
 * fail, so OK always closes the dialog. The dialog is made non-resizable before initDialog runs.
 */
package com.zendeno.frontend.settings2;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.HelpText;
import com.welneria.framework.gui.SegmentedSelector;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.settings.view.MethodViewSettings;
import com.zendeno.settings.view.ViewBase;
import com.zendeno.settings.option.TimeUnit2;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

import net.miginfocom.swing.MigLayout;

public class OutlierDetectionSettingsView extends DetailViewBase<FrontendContext> {

    /**
     * Public spinner names handed to the HelpText spinner factories in createControls.
     */
    public static final String MAX_THRESHOLD_SPINNER_NAME = "maxThresholdSpinner";
    public static final String MIN_INVOCATIONS_SPINNER_NAME = "minInvocationsSpinner";

    private SegmentedSelector<com.zendeno.settings.option.TimeDisplayUnit> totalTimeScale;
    private SegmentedSelector<com.zendeno.settings.option.TimeDisplayUnit> singleTimeScale;

    private JSpinner maxThresholdSpinner;
    private EnumComboBox<TimeUnit2> thresholdUnit;
    private JSpinner minInvocationsSpinner;

    public OutlierDetectionSettingsView(FrontendContext frontend) {
        super(frontend);

        setResizeEnabled(false);

        initDialog();
    }

    public MethodViewSettings getOutlierSettings() {
        return getSessionSettings().getMethodView();
    }

    @Override
    protected void loadSettings() {
        MethodViewSettings settings = getOutlierSettings();

        totalTimeScale.setSelectedItem(settings.getTotalTimeScale());
        singleTimeScale.setSelectedItem(settings.getSingleTimeScale());
        // The spinner holds only the number; its unit is kept separately in thresholdUnit, and the
        // two together give the threshold.
        maxThresholdSpinner.setValue(settings.getMaxTimeThreshold());
        thresholdUnit.setSelectedItem(settings.getThresholdUnit());
        minInvocationsSpinner.setValue(settings.getMinInvocations());
    }

    @Override
    protected boolean saveSettings() {
        MethodViewSettings settings = getOutlierSettings();

        settings.setTotalTimeScale(totalTimeScale.getSelectedItem());
        settings.setSingleTimeScale(singleTimeScale.getSelectedItem());
        // JSpinner.getValue returns an Object. Casting to Number and taking intValue works for any
        // numeric spinner model and drops any fraction, so 12.7 becomes 12.
        settings.setMaxTimeThreshold(((Number) maxThresholdSpinner.getValue()).intValue());
        settings.setThresholdUnit(thresholdUnit.getSelectedItem());
        settings.setMinInvocations(((Number) minInvocationsSpinner.getValue()).intValue());

        // Nothing here is validated, so OK always closes the dialog.
        return true;
    }

    @Override
    protected void createControls() {
        super.createControls();

        totalTimeScale = new SegmentedSelector<com.zendeno.settings.option.TimeDisplayUnit>(com.zendeno.settings.option.TimeDisplayUnit.values());
        singleTimeScale = new SegmentedSelector<com.zendeno.settings.option.TimeDisplayUnit>(com.zendeno.settings.option.TimeDisplayUnit.values());
        maxThresholdSpinner = HelpText.createSpinner(7, 10, MAX_THRESHOLD_SPINNER_NAME);
        thresholdUnit = new EnumComboBox<TimeUnit2>(TimeUnit2.values());
        minInvocationsSpinner = HelpText.createCountSpinner(6, MIN_INVOCATIONS_SPINNER_NAME);
    }

    @Override
    protected void setupControls() {
        super.setupControls();

        setTitle("Outlier Detection View Settings");

        JPanel panel = getContentPanel();

        // Both selectors go straight into the content panel before the thresholds group, so they
        // appear above it.
        panel.add(HelpText.createLabeledRow("Total Time Scale", totalTimeScale, "This is the time scale for the \"Total Time\" column.<p>It shows larger values than all other columns that only show times comparable to a single method invocation.</p><p>Set it to a fixed unit if you want all numbers to be comparable.</p>"));
        panel.add(HelpText.createLabeledRow("Single Time Scale", singleTimeScale, "This is the time scale for all columns that display times except for the \"Total Time\" column.<p>Set it to a fixed unit if you want all numbers to be comparable.</p>"));

        panel.add(createThresholdPanel());
    }

    private JPanel createThresholdPanel() {
        JPanel thresholdPanel = EditorUiUtils.createGroupPanel("Thresholds");

        // Each threshold row is a label, a spinner, a unit component and a help label. The layout
        // declares four columns with wrap, so every addThresholdRow call fills exactly one row.
        thresholdPanel.setLayout(new MigLayout("insets 0, wrap", "[][][][]"));

        addThresholdRow("Hide maximum times below", maxThresholdSpinner, thresholdUnit, thresholdPanel,
                        "Methods whose maximum call time is less than the configured threshold will not be displayed in the outlier statistics. Increase this value to focus on methods with significant outliers.");
        // The invocation row has no unit to choose, so a plain JLabel fills the third column and
        // keeps the four-column grid aligned.
        addThresholdRow("Hide methods with less than", minInvocationsSpinner, new JLabel("invocations"), thresholdPanel,
                        "Methods that are called less often than the configured minimum invocation count will not be displayed in the outlier statistics. For low invocation counts, the deviation of the maximum time from the average time is not significant and such methods are not interesting in terms of outliers.");

        return thresholdPanel;
    }

    /**
     * The help label is linked to the spinner only, not to the unit component.
     */
    private void addThresholdRow(String label, JSpinner thresholdSpinner, JComponent unitLabelComponent, JPanel panel, String hint) {
        panel.add(new JLabel(label));
        panel.add(thresholdSpinner);
        panel.add(unitLabelComponent);
        panel.add(new HelpLabel(hint, new JComponent[]{thresholdSpinner}));
    }

    /**
     * Returns the same MethodViewSettings object that loadSettings and saveSettings edit.
     */
    @Override
    public ViewBase getSettings() {
        return getOutlierSettings();
    }
}
