/*
 * Edits the display options of a node view: loadFromModel copies a Metric from getNodeSettings
 * into checkboxes, two radio groups and a threshold field, and applyChanges copies them back. The
 * fields are created in createButtons, so that method must run before any other method touches
 * them. The hooks showsInherentTime and showsThresholdRow only decide which controls are laid out,
 * and those controls are still loaded and applied either way. A changed flag is reset each time
 * the dialog is shown and records whether the threshold or hide-calls setting was altered.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.FilteredTextField;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.session.view.Metric;
import com.zendeno.session.view.ViewBase;
import com.zendeno.chart.options.PathMode;
import com.zendeno.chart.options.TimeUnit2;
import com.zendeno.core.comm.command.RecordingType;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public abstract class AbstractNodeSettings extends ViewSettingsDialogBase {

    private JCheckBox percentageBarBox;
    private JCheckBox timeBox;
    private JCheckBox inherentTimeBox;
    private JCheckBox invocationCountBox;
    private JCheckBox signatureBox;
    private JCheckBox fullyQualifiedBox;
    private JCheckBox averageTimeBox;
    private RadioButtonGroup timeScaleModel;
    private JCheckBox hideCallsBox;
    private FilteredTextField thresholdField;
    private RadioButtonGroup percentageModel;
    /**
     * Set only when applyChanges writes a new threshold or flips hide-calls; other options never
     * set it.
     */
    private boolean changed;

    protected AbstractNodeSettings(FrontendFrame frontend) {
        super(frontend);
        // buildDialog runs inside this superclass constructor, before any subclass constructor
        // body or field initializer, so a subclass override called from it sees subclass fields at
        // their defaults.
        setTabsShown(false);
        buildDialog();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object s = e.getSource();
        // Toggling hide-calls only enables or disables the threshold field; every other event goes
        // to the base handler.
        if (s == hideCallsBox) {
            updateThresholdEnabled();
        }
        else {
            super.actionPerformed(e);
        }
    }

    @Override
    public void setVisible(boolean b) {
        if (b) {
            // The flag is reset on show and not on hide, so isChanged stays readable after the
            // dialog closes.
            changed = false;
        }
        super.setVisible(b);
    }

    public boolean isChanged() {
        return changed;
    }

    @Override
    public ViewBase onShown() {
        return getNodeSettings();
    }

    @Override
    protected void loadFromModel() {
        Metric nodeSettings = getNodeSettings();
        percentageBarBox.setSelected(nodeSettings.isShowPercentageBar());
        timeBox.setSelected(nodeSettings.isShowTime());
        inherentTimeBox.setSelected(nodeSettings.isShowInherentTime());
        // Under SAMPLING the checkbox is cleared and disabled, and applyChanges skips it, so the
        // stored invocation-count setting stays as it was.
        if (((FrontendFrame) getSettingsHost()).getSession2().getInstrumentationType() == RecordingType.SAMPLING) {
            invocationCountBox.setSelected(false);
            invocationCountBox.setEnabled(false);
        }
        else {
            invocationCountBox.setSelected(nodeSettings.isShowInvocationCount());
        }
        signatureBox.setSelected(nodeSettings.isAlwaysSignature());
        fullyQualifiedBox.setSelected(nodeSettings.isAlwaysFullyQualified());
        averageTimeBox.setSelected(nodeSettings.isShowAverageTime());
        timeScaleModel.select(nodeSettings.getTimeScale());
        hideCallsBox.setSelected(nodeSettings.isHideCalls());
        // Shown as String.valueOf of a float, so 0.5f appears as "0.5" and 1f as "1.0".
        thresholdField.setText(String.valueOf(nodeSettings.getThreshold()));
        percentageModel.select(nodeSettings.getPercentageMode());
        // Runs after hideCallsBox is loaded because setSelected fires no action event, so the
        // listener would not sync the field.
        updateThresholdEnabled();
    }

    @Override
    protected boolean applyChanges() {
        Metric nodeSettings = getNodeSettings();
        try {
            // Parsed before anything is written, so bad input aborts the whole apply: "abc" or an
            // empty field throws NumberFormatException, shows a message, focuses the field and
            // returns false.
            float threshold = Float.parseFloat(thresholdField.getText());
            // Exact float comparison, so typing "1" when 1.0 is stored writes nothing and leaves
            // changed untouched.
            if (threshold != nodeSettings.getThreshold()) {
                changed = true;
                nodeSettings.setThreshold(threshold);
            }
        }
        catch (NumberFormatException ex) {
            FrontendUtil.showMessage(this, "Please enter a decimal number.", 0);
            thresholdField.requestFocus();
            return false;
        }
        // Compared before the write below, because after it the two would always match.
        if (hideCallsBox.isSelected() != nodeSettings.isHideCalls()) {
            changed = true;
        }
        nodeSettings.setHideCalls(hideCallsBox.isSelected());
        nodeSettings.setShowPercentageBar(percentageBarBox.isSelected());
        nodeSettings.setShowTime(timeBox.isSelected());
        nodeSettings.setShowInherentTime(inherentTimeBox.isSelected());
        // Same SAMPLING check as loadFromModel, so the forced false of the disabled checkbox never
        // reaches the model.
        if (((FrontendFrame) getSettingsHost()).getSession2().getInstrumentationType() != RecordingType.SAMPLING) {
            nodeSettings.setShowInvocationCount(invocationCountBox.isSelected());
        }
        nodeSettings.setAlwaysFullyQualified(fullyQualifiedBox.isSelected());
        nodeSettings.setShowAverageTime(averageTimeBox.isSelected());
        nodeSettings.setAlwaysSignature(signatureBox.isSelected());
        nodeSettings.setTimeScale((TimeUnit2) timeScaleModel.getSelected());
        nodeSettings.setPercentageMode((PathMode) percentageModel.getSelected());
        return true;
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        percentageBarBox = new JCheckBox("Show percentage bar");
        timeBox = new JCheckBox("Show time");
        inherentTimeBox = new JCheckBox("Show inherent time");
        invocationCountBox = new JCheckBox("Show invocation count");
        fullyQualifiedBox = new JCheckBox("Always show fully qualified names for method calls");
        averageTimeBox = new JCheckBox("Show average time values in brackets");
        signatureBox = new JCheckBox("Always show signature for method calls");
        timeScaleModel = new RadioButtonGroup(TimeUnit2.values());
        hideCallsBox = new JCheckBox("Hide calls with less than ");
        thresholdField = new FilteredTextField(5);
        thresholdField.setAllowSingleDecimal(true);
        thresholdField.setMaximumSize(thresholdField.getPreferredSize());
        percentageModel = new RadioButtonGroup(PathMode.values());
    }

    @Override
    protected void layoutContent() {
        super.layoutContent();
        JPanel targetPanel = getSinglePanel();
        targetPanel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        targetPanel.add(createDescriptionPanel(), c);
        c.gridy++;
        targetPanel.add(createSection("Time Scale", timeScaleModel), c);
        c.gridy++;
        // c.gridy advances even when this row is skipped, so the percentage section always sits at
        // row 3 and the filler at row 4.
        if (showsThresholdRow()) {
            targetPanel.add(createThresholdPanel(), c);
        }
        c.gridy++;
        targetPanel.add(createSection("Percentage Calculation", percentageModel), c);
        c.gridy++;
        // An empty panel takes all spare vertical space, pushing the sections to the top.
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        targetPanel.add(new JPanel(), c);
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        hideCallsBox.addActionListener(this);
    }

    /**
     * Fetched anew by loadFromModel, applyChanges and onShown on every call.
     */
    protected abstract Metric getNodeSettings();

    protected abstract boolean showsInherentTime();

    protected abstract boolean showsThresholdRow();

    private JPanel createDescriptionPanel() {
        JPanel panelToCustomize = createTabPanel("Node Description");
        panelToCustomize.add(percentageBarBox);
        panelToCustomize.add(timeBox);
        if (showsInherentTime()) {
            panelToCustomize.add(inherentTimeBox);
        }
        panelToCustomize.add(invocationCountBox);
        panelToCustomize.add(fullyQualifiedBox);
        panelToCustomize.add(signatureBox);
        panelToCustomize.add(averageTimeBox);
        return panelToCustomize;
    }

    /**
     * The checkbox, the field and the percent label take columns 0 to 2 of one row; only the label
     * cell has weight, so spare width goes there and the first two stay packed at the left.
     */
    private JPanel createThresholdPanel() {
        JPanel skipPanel = SwingUtils.createTitledPanel("Display Threshold");
        skipPanel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(0, 0, 0, 3);
        skipPanel.add(hideCallsBox, c);
        c.gridx = 1;
        skipPanel.add(thresholdField, c);
        c.gridx = 2;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        skipPanel.add(new JLabel("%"), c);
        return skipPanel;
    }

    private void updateThresholdEnabled() {
        thresholdField.setEnabled(hideCallsBox.isSelected());
    }

}
