/*
 * Non-tabbed dialog for the session's outlier detection settings. It holds a time scale for the
 * total time column, a time scale for the other time columns, and two thresholds that hide methods
 * from the outlier statistics: a maximum time with its unit, and a minimum invocation count.
 * onShow copies each setting into its control, and shouldShow writes all five back and always
 * accepts. The layout puts the two scale groups first, each with help text naming the total time
 * column, followed by a thresholds section built row by row.
 */
package com.zendeno.frontend.settings3;

import com.welneria.framework.gui.EnumComboPanel;
import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.FormUtils;
import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.k.b.e.column.TotalTimeColumn;
import com.zendeno.view.settings.OutlierDetectionSettings;
import com.zendeno.view.settings.ViewSettings;
import com.zendeno.settings.view.units.ThresholdTimeUnit;
import com.zendeno.display.units.TimeScale;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

import net.miginfocom.swing.MigLayout;

public class OutlierDetectionSettingsPanel extends ViewSettingsDialog<FrontendContext> {

    /**
     * Component names given to the two spinners so they can be looked up by name.
     */
    public static final String MAX_THRESHOLD_SPINNER_NAME = "maxThresholdSpinner";
    public static final String MIN_INVOCATIONS_SPINNER_NAME = "minInvocationsSpinner";
    private EnumRadioButtonGroup<TimeScale> totalTimeScale;
    private EnumRadioButtonGroup<TimeScale> singleTimeScale;
    private JSpinner maxThresholdSpinner;
    private EnumComboPanel<ThresholdTimeUnit> hideMaxTimeSelector;
    private JSpinner minInvocationsSpinner;

    public OutlierDetectionSettingsPanel(FrontendContext frontend)
    {
        super(frontend);
        setTabbed(false);
        initDialog();
    }

    public OutlierDetectionSettings getOutlierSettings()
    {
        return getSession().getOutlierDetectionSettings();
    }

    @Override
    protected void onShow()
    {
        OutlierDetectionSettings settings = getOutlierSettings();
        totalTimeScale.setSelectedValue(settings.getTotalScale());
        singleTimeScale.setSelectedValue(settings.getSingleScale());
        maxThresholdSpinner.setValue(settings.getMaxThreshold());
        hideMaxTimeSelector.setSelectedValue(settings.getMaxThresholdUnit());
        minInvocationsSpinner.setValue(settings.getMinInvocations());
    }

    @Override
    protected boolean shouldShow()
    {
        OutlierDetectionSettings settings = getOutlierSettings();
        settings.setTotalScale(totalTimeScale.getSelectedValue());
        settings.setSingleScale(singleTimeScale.getSelectedValue());
        // Spinner values are read as Number and narrowed with intValue. A fractional value such as
        // 12.7 is stored as 12, and the code does not depend on the model's exact number type.
        settings.setMaxThreshold(((Number)SwingLafUtils.getSpinnerValue(maxThresholdSpinner)).intValue());
        settings.setMaxThresholdUnit(hideMaxTimeSelector.getSelectedValue());
        // Same Number narrowing as the maximum threshold above.
        settings.setMinInvocations(((Number)SwingLafUtils.getSpinnerValue(minInvocationsSpinner)).intValue());
        return true;
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();

        totalTimeScale = new EnumRadioButtonGroup<>(TimeScale.values());
        singleTimeScale = new EnumRadioButtonGroup<>(TimeScale.values());
        maxThresholdSpinner = FormUtils.createSpinner(7, 10, MAX_THRESHOLD_SPINNER_NAME);
        // The unit of the maximum threshold is chosen in this combo, which lists every
        // ThresholdTimeUnit constant.
        hideMaxTimeSelector = new EnumComboPanel<>(ThresholdTimeUnit.values());
        minInvocationsSpinner = FormUtils.createIntSpinner(6, MIN_INVOCATIONS_SPINNER_NAME);
    }

    @Override
    protected void layoutComponents()
    {
        super.layoutComponents();

        setTitle(FrontendMessages.getMessage("outlier.detection.view.settings.title"));

        JPanel panel = getContentPanel();

        // The {0} placeholder in the help text is filled with TotalTimeColumn.shortTitle, so the
        // help names the column by the same short title.
        panel.add(FormUtils.createTitledGroup(FrontendMessages.getMessage("total.time.scale.title"), totalTimeScale,
                FrontendMessages.buildHtml("outlier.detection.total.time.scale",
                        "This is the time scale for the \"{0}\" column.<p>It shows larger values than all other columns" +
                                " that only show times comparable to a single method invocation." +
                                "</p><p>Set it to a fixed unit if you want all numbers to be comparable.</p>").format(TotalTimeColumn.shortTitle)));

        // Uses the same placeholder as the total time help, so both texts name the total time
        // column identically.
        panel.add(FormUtils.createTitledGroup(FrontendMessages.getMessage("single.time.scale.title"), singleTimeScale,
                FrontendMessages.buildHtml("outlier.detection.single.time.scale",
                        "This is the time scale for all columns that display times except for the \"{0}\" column." +
                                "<p>Set it to a fixed unit if you want all numbers to be comparable.</p>").format(TotalTimeColumn.shortTitle)));

        panel.add(createThresholdsPanel());
    }

    private JPanel createThresholdsPanel()
    {
        JPanel panel = SwingUtils.createTitledPanel(FrontendMessages.getMessage("thresholds.title"));
        // Four columns per row: label, spinner, unit component and help label. With wrap, each
        // addThresholdRow call fills exactly one row, and the next call starts a fresh one.
        panel.setLayout(new MigLayout("insets 0, wrap", "[][][][]"));

        addThresholdRow(FrontendMessages.getMessage("hide.maximum.times.below.label"), maxThresholdSpinner, hideMaxTimeSelector, panel,
                FrontendMessages.getText("outlier.detection.hide.maximum.time", "Methods whose maximum call time is less than the configured threshold will not be displayed in the outlier statistics." +
                        " Increase this value to focus on methods with significant outliers."));
        // The invocation row gets a plain unit label instead of a selector, so only the maximum
        // time threshold has a configurable unit.
        addThresholdRow(FrontendMessages.getMessage("hide.methods.with.less.than.label"), minInvocationsSpinner, new JLabel(FrontendMessages.getMessage("invocations.unit")), panel,
                FrontendMessages.getText("outlier.detection.hide.minimum.invocations", "Methods that are called less often than the configured minimum invocation count" +
                        " will not be displayed in the outlier statistics. For low invocation counts," +
                        " the deviation of the maximum time from the average time is not significant and such methods are not" +
                        " interesting in terms of outliers."));

        return panel;
    }

    private void addThresholdRow(String label, JSpinner spinner, JComponent unitComponent, JPanel panel, String helpText)
    {
        panel.add(new JLabel(label));
        panel.add(spinner);
        panel.add(unitComponent);
        // The help label is linked to the spinner only, not to the unit component.
        panel.add(new HelpLabel(helpText, new JComponent[]{spinner}));
    }

    @Override
    public ViewSettings getSettings()
    {
        return getOutlierSettings();
    }
}
