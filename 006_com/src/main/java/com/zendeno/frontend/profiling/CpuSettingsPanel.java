/*
 * Builds the CPU options panel of the profiling settings dialog: auto-tuning thresholds for
 * instrumentation, the CPU time measurement type and limits for exceptional method runs. onReset
 * loads these from the session returned by getSettingsPage().getSession2(), and computeEnabled
 * writes them back, always returning true. Toggling the auto-tune checkbox goes through
 * AutoTuneToggleListener to updateEnabledState, which greys out the threshold sub-panel when
 * auto-tuning is off. updateEnabledState reads overheadPanel, which exists only once layoutPanel
 * has run, so initialize does not call it and the first enabled state is set in onReset.
 */
package com.zendeno.frontend.profiling;

import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.DetailLabel;
import com.welneria.framework.gui.WrappingTextLabel;
import com.zendeno.core.comm.command.ThreadState;
import com.zendeno.core.comm.command.TimeType;
import com.zendeno.frontend.settings.AbstractOptionPanel;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.threads.selector.ThreadStatusComboBox;
import com.zendeno.session.Session;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class CpuSettingsPanel extends AbstractOptionPanel {
    private static final String HELP_ID = "zendeno.sessions.profiling.cpu";
    private JCheckBox autoTuneCheckBox;
    private JSpinner minPerMilleSpinner;
    private JSpinner maxAverageSpinner;
    private RadioButtonGroup timeTypeGroup;
    private JSpinner exceptionalCapSpinner;
    private ThreadStatusComboBox exceptionalTimeTypeComboBox;
    /**
     * Holds the threshold controls. It is assigned in createAutoTunePanel and read by
     * updateEnabledState, so it is null until layoutPanel has run.
     */
    private JPanel overheadPanel;

    public CpuSettingsPanel(ProfilingSettingsDialog aDialog) {
        super(aDialog);
        initialize();
    }

    @Override
    protected boolean computeEnabled() {
        // Each check call is given the value still in the session, so it runs before the setter
        // that overwrites it.
        Session config = getSettingsPage().getSession2();
        boolean autoTune = autoTuneCheckBox.isSelected();
        checkBooleanChanged(autoTune, config.isAutoTuneInstrumentation());
        config.setAutoTuneInstrumentation(autoTune);
        int minPerMille = (Integer)minPerMilleSpinner.getValue();
        checkIntChanged(minPerMille, config.getAutoTuneMinPerMille());
        config.setAutoTuneMinPerMille(minPerMille);
        int maxAverage = (Integer)maxAverageSpinner.getValue();
        checkIntChanged(maxAverage, config.getAutoTuneMaxAverage());
        config.setAutoTuneMaxAverage(maxAverage);
        TimeType timeType = (TimeType)timeTypeGroup.getSelected();
        checkEnumChanged(timeType, config.getTimeType());
        config.setTimeType(timeType);
        int exceptionalCap = (Integer)exceptionalCapSpinner.getValue();
        checkIntChanged(exceptionalCap, config.getExceptionalCap());
        config.setExceptionalCap(exceptionalCap);
        // The session stores the thread state as its integer id; onReset turns it back into a
        // ThreadState with fromId so the combo box can select it.
        int exceptionalTimeType = exceptionalTimeTypeComboBox.getStatus().getId();
        checkIntChanged(exceptionalTimeType, config.getExceptionalTimeType());
        config.setExceptionalTimeType(exceptionalTimeType);
        return true;
    }

    @Override
    protected void onReset() {
        Session config = getSettingsPage().getSession2();
        autoTuneCheckBox.setSelected(config.isAutoTuneInstrumentation());
        minPerMilleSpinner.setValue(config.getAutoTuneMinPerMille());
        maxAverageSpinner.setValue(config.getAutoTuneMaxAverage());
        timeTypeGroup.setSelected(config.getTimeType());
        exceptionalCapSpinner.setValue(config.getExceptionalCap());
        exceptionalTimeTypeComboBox.setSelectedItem(ThreadState.fromId(config.getExceptionalTimeType()));
        // setSelected does not fire the checkbox's action event, so AutoTuneToggleListener is not
        // triggered and the enabled state is refreshed here instead.
        updateEnabledState();
    }

    private void initialize() {
        // layoutPanel places the widgets that createWidgets makes and also creates overheadPanel,
        // so the two must run in this order.
        createWidgets();
        layoutPanel();
        addListeners();
    }

    private void createWidgets() {
        autoTuneCheckBox = new JCheckBox("Enable auto-tuning");
        minPerMilleSpinner = createSpinner(3, 1);
        // A step of 100 moves the microsecond threshold in hundreds, e.g. from 200 to 300; six
        // columns fit values up to 999999.
        maxAverageSpinner = createSpinner(6, 100);
        timeTypeGroup = new RadioButtonGroup(TimeType.values());
        exceptionalCapSpinner = createSpinner(6, 1);
        exceptionalTimeTypeComboBox = new ThreadStatusComboBox();
    }

    private void addListeners() {
        autoTuneCheckBox.addActionListener(new AutoTuneToggleListener(this));
    }

    /**
     * Package-private so AutoTuneToggleListener can call it. Only direct children of overheadPanel
     * are toggled; the auto-tune checkbox sits in the parent panel and stays enabled.
     */
    final void updateEnabledState() {
        boolean enabled = autoTuneCheckBox.isSelected();
        int count = overheadPanel.getComponentCount();
        for (int index = 0; index < count; index++) {
            overheadPanel.getComponent(index).setEnabled(enabled);
        }

    }

    private JSpinner createSpinner(int aColumns, int aStepSize) {
        SpinnerNumberModel model = new SpinnerNumberModel();
        // A minimum of 1 keeps the arrows from stepping below 1; aStepSize sets the arrow
        // increment.
        model.setMinimum(1);
        model.setStepSize(aStepSize);
        JSpinner spinner = new JSpinner(model);
        ((JSpinner.DefaultEditor)spinner.getEditor()).getTextField().setColumns(aColumns);
        return spinner;
    }

    private void layoutPanel() {
        setLayout(new MigLayout("insets 0, wrap", "[grow]", ""));
        add(createAutoTunePanel(), "growx");
        add(createTimeSettingsPanel(), "growx");
        add(createExceptionalRunsPanel(), "growx");
        FrontendUtil.enableHelp(this, "zendeno.sessions.profiling.cpu");
    }

    private JPanel createAutoTunePanel() {
        JPanel panel = SwingUtils.createTitledPanel("Auto-Tuning For Instrumentation");
        panel.setLayout(new MigLayout("insets 0", "[grow]", "[][]"));
        panel.add(autoTuneCheckBox, "wrap");
        overheadPanel = createOverheadPanel();
        // Indented by checkBoxWidth so the thresholds line up under the checkbox text.
        panel.add(overheadPanel, "gapleft "+checkBoxWidth+", growx");
        return panel;
    }

    private JPanel createOverheadPanel() {
        // The para gaps separate the description, the two conditions and the closing note, while
        // the two condition rows sit together.
        JPanel panel = new JPanel(new MigLayout("insets 0", "[grow]", "[]para[][]para[]"));
        panel.add(
            new DetailLabel(
                "<html>A method is an <b>overhead hot spot</b> and will be suggested for "
                + "inclusion into the <b>list of ignored methods</b>, if both of the "
                + "following conditions are true:"),
            "spanx, wrap, growx"
        );
        // split puts the label, the spinner and the unit in one cell. With the spinner at 5, the
        // first condition means more than 0.5 percent of the entire total time.
        panel.add(new JLabel("1. The total time of the method is more than "), "split");
        panel.add(minPerMilleSpinner);
        panel.add(new JLabel(" per mille of the entire total time"), "wrap");
        panel.add(new JLabel("2. The average time of the method is less than "), "split");
        panel.add(maxAverageSpinner);
        panel.add(new JLabel(" \u00b5s"), "wrap");
        panel.add(
            new WrappingTextLabel(
                "Auto-tuning is only performed if the method call recording type "
                + "is set to \"Dynamic instrumentation\" on the \"Method call recording\" tab."
            ),
            "growx"
        );
        return panel;
    }

    private JPanel createTimeSettingsPanel() {
        JPanel panel = SwingUtils.createTitledPanel("Time Settings");
        // skip on the second button leaves the label column empty so ESTIMATED_CPU sits under
        // ELAPSED; the zero row gap keeps the two options close together.
        panel.setLayout(new MigLayout("insets 0, wrap", "[]unrel[grow]", "[al base]0[]"));
        panel.add(new JLabel("CPU time measurement:"));
        panel.add(timeTypeGroup.getButton(TimeType.ELAPSED));
        panel.add(timeTypeGroup.getButton(TimeType.ESTIMATED_CPU), "skip");
        return panel;
    }

    private JPanel createExceptionalRunsPanel() {
        JPanel panel = SwingUtils.createTitledPanel("Exceptional Method Run Recording");
        panel.setLayout(new MigLayout("insets 0", "[]unrel[grow]", "[][]"));
        panel.add(new JLabel("Maximum number of separately recorded method runs:"));
        panel.add(exceptionalCapSpinner, "wrap");
        panel.add(new JLabel("Time type for determining exceptional method runs:"));
        panel.add(exceptionalTimeTypeComboBox);
        return panel;
    }
}
