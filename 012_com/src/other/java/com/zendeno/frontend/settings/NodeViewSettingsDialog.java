/*
 * Base dialog for CPU node views that edits a CpuCallTreeSettings object chosen by the subclass.
 * populateFields copies the settings into node-description check boxes, a time scale selector, a
 * percentage base selector and an optional threshold row, and applyFields copies them back. A
 * modified flag is cleared each time the dialog is shown. It records whether an apply changed the
 * threshold value or its on/off state. Subclasses pick the optional controls through
 * isInherentTimeShown and hasThresholdPanel.
 */
package com.zendeno.frontend.settings;

import com.zendeno.model.ConfigNode;

import com.zendeno.frontend.FrontendUtil;
import com.app.ui.EnumRadioGroup;
import com.app.ui.LookAndFeelUtils;
import com.app.ui.RangeTextField;
import com.zendeno.core.comm.config.ProfilingMode;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.chart.options.PathMode;
import com.zendeno.frontend.chart.options.TimeUnit;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public abstract class NodeViewSettingsDialog extends LegendModel<MainFrame> {
    private JCheckBox percentageBarBox;
    private JCheckBox showTimeBox;
    private JCheckBox inherentTimeBox;
    private JCheckBox invocationCountBox;
    private JCheckBox signatureBox;
    private JCheckBox fullyQualifiedNamesBox;
    private JCheckBox averageTimeBox;
    private EnumRadioGroup<TimeUnit> timeScaleCombo;
    private JCheckBox hideThresholdBox;
    private RangeTextField thresholdField;
    private EnumRadioGroup<PathMode> percentageCombo;
    /**
     * Set only when an apply changes the threshold percentage or the use-threshold flag. Other
     * controls never set it.
     */
    private boolean modified;

    protected NodeViewSettingsDialog(MainFrame owner) {
        super(owner);
        setUseTabs(false);
        buildDialog();
    }

    public void actionPerformed(ActionEvent e) {
        // addListeners registers the dialog on the hide-threshold box, so toggling that box lands
        // here and updates the number field's enabled state. All other events go to the
        // superclass.
        if (e.getSource() == hideThresholdBox) {
            updateThresholdEnabled();
        }
        else {
            super.actionPerformed(e);
        }
    }

    public void setVisible(boolean b) {
        // Cleared only when the dialog is opened. Once it closes, isModified reports whether any
        // apply during that showing changed the threshold settings.
        if (b) {
            modified = false;
        }
        super.setVisible(b);
    }

    public boolean isModified() {
        return modified;
    }

    public ConfigNode getSettingsObject() {
        return getSettings();
    }

    protected void populateFields() {
        CpuCallTreeSettings settings = getSettings();

        percentageBarBox.setSelected(settings.isShowPercentageBar());
        showTimeBox.setSelected(settings.isShowTime());
        inherentTimeBox.setSelected(settings.isShowInherentTime());
        // the invocation count option is unavailable in sampling mode
        if (getOwner().getSession().getPendingCallback().getMode() == ProfilingMode.SAMPLING) {
            // In sampling mode the box is shown cleared and disabled while the stored value stays
            // as it is. applyFields skips it under the same test.
            invocationCountBox.setSelected(false);
            invocationCountBox.setEnabled(false);
        }
        else {
            invocationCountBox.setSelected(settings.isShowInvocationCount());
        }

        fullyQualifiedNamesBox.setSelected(settings.isAlwaysShowFQN());
        averageTimeBox.setSelected(settings.isShowAverage());
        signatureBox.setSelected(settings.isAlwaysShowSignature());
        timeScaleCombo.selectKey(settings.getScale());
        hideThresholdBox.setSelected(settings.isUsePercentageThreshold());
        // Shown through String.valueOf, for example 0.5f as "0.5", which applyFields parses back.
        thresholdField.setText(String.valueOf(settings.getPercentageThreshold()));
        percentageCombo.selectKey(settings.getPercentageBase());

        // Runs after the check box is restored, so the field's enabled state matches the stored
        // flag.
        updateThresholdEnabled();
    }

    protected boolean applyFields() {
        CpuCallTreeSettings settings = getSettings();

        try {
            // Parsed before anything is stored, so a bad entry stops the whole apply. For example,
            // "1,5" or "abc" throws, an error message appears, focus returns to the field and the
            // method returns false with every setting unchanged.
            float threshold = Float.parseFloat(thresholdField.getText());
            // Exact float comparison. Entering "1.0" when 1.0 is stored leaves modified alone,
            // while "1.5" sets it and stores 1.5.
            if (threshold != settings.getPercentageThreshold()) {
                modified = true;
                settings.setPercentageThreshold(threshold);
            }
        }
        catch (NumberFormatException e) {
            FrontendUtil.showMessage(this, "Please enter a decimal number.", JOptionPane.ERROR_MESSAGE);
            thresholdField.requestFocus();
            return false;
        }

        // Compared before the setter below overwrites the stored flag. Swapping the two steps
        // would make this test always false.
        if (hideThresholdBox.isSelected() != settings.isUsePercentageThreshold()) {
            modified = true;
        }

        settings.setUsePercentageThreshold(hideThresholdBox.isSelected());
        settings.setShowPercentageBar(percentageBarBox.isSelected());
        settings.setShowTime(showTimeBox.isSelected());
        settings.setShowInherentTime(inherentTimeBox.isSelected());
        // Same sampling test as populateFields, so the disabled, cleared box does not overwrite
        // the stored invocation count choice.
        if (getOwner().getSession().getPendingCallback().getMode() != ProfilingMode.SAMPLING) {
            settings.setShowInvocationCount(invocationCountBox.isSelected());
        }
        settings.setAlwaysShowFQN(fullyQualifiedNamesBox.isSelected());
        settings.setShowAverage(averageTimeBox.isSelected());
        settings.setAlwaysShowSignature(signatureBox.isSelected());
        settings.setScale(timeScaleCombo.getSelectedKey());
        settings.setPercentageBase(percentageCombo.getSelectedKey());

        // Only the threshold can fail. Once it parses, every other control is applied and the
        // method returns true.
        return true;
    }

    protected abstract CpuCallTreeSettings getSettings();

    protected void createButtons() {
        super.createButtons();

        percentageBarBox = new JCheckBox("Show percentage bar");
        showTimeBox = new JCheckBox("Show time");
        inherentTimeBox = new JCheckBox("Show inherent time");
        invocationCountBox = new JCheckBox("Show invocation count");
        fullyQualifiedNamesBox = new JCheckBox("Always show fully qualified names for method calls");
        averageTimeBox = new JCheckBox("Show average time values in brackets");
        signatureBox = new JCheckBox("Always show signature for method calls");
        timeScaleCombo = new EnumRadioGroup<TimeUnit>(TimeUnit.values());
        hideThresholdBox = new JCheckBox("Hide calls with less than ");

        // Five columns wide with the single-dot option turned on, matching the decimal number that
        // applyFields parses. Its maximum size is pinned to its preferred size.
        thresholdField = new RangeTextField(5);
        thresholdField.setAllowSingleDot(true);
        thresholdField.setMaximumSize(thresholdField.getPreferredSize());

        percentageCombo = new EnumRadioGroup<PathMode>(PathMode.values());
    }

    protected void layoutDialog() {
        super.layoutDialog();

        JPanel plainPanel = getPlainPanel();
        plainPanel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        plainPanel.add(createNodeDescriptionPanel(), c);

        c.gridy++;
        plainPanel.add(createSelectorPanel("Time Scale", timeScaleCombo), c);

        // The row index advances even when no threshold panel is added, so the percentage selector
        // and filler rows keep the same positions in both variants.
        c.gridy++;
        if (hasThresholdPanel()) {
            plainPanel.add(createThresholdPanel(), c);
        }

        c.gridy++;
        plainPanel.add(createSelectorPanel("Percentage Calculation", percentageCombo), c);

        c.gridy++;
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        plainPanel.add(new JPanel(), c);
    }

    protected void addListeners() {
        super.addListeners();

        hideThresholdBox.addActionListener(this);
    }

    protected abstract boolean isInherentTimeShown();

    protected abstract boolean hasThresholdPanel();

    private JPanel createNodeDescriptionPanel() {
        JPanel panel = createBoxPanel("Node Description");
        panel.add(percentageBarBox);
        panel.add(showTimeBox);
        // This affects only whether the box appears. populateFields and applyFields still read and
        // write the inherent time value in both cases.
        if (isInherentTimeShown()) {
            panel.add(inherentTimeBox);
        }
        panel.add(invocationCountBox);
        panel.add(fullyQualifiedNamesBox);
        panel.add(signatureBox);
        panel.add(averageTimeBox);
        return panel;
    }

    private JPanel createThresholdPanel() {
        JPanel panel = LookAndFeelUtils.createTitledPanel("Display Threshold");
        panel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(0, 0, 0, 3);
        panel.add(hideThresholdBox, c);

        c.gridx = 1;
        panel.add(thresholdField, c);

        c.gridx = 2;
        // The "%" label column takes the spare width, keeping the check box and field at their
        // natural sizes on the left.
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(new JLabel("%"), c);

        return panel;
    }

    /**
     * The number field is editable only while hiding by threshold is selected.
     */
    private void updateThresholdEnabled() {
        thresholdField.setEnabled(hideThresholdBox.isSelected());
    }
}
