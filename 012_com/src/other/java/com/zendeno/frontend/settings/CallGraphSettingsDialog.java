/*
 * Settings dialog bound to the MethodGraphSettings of the owner's session. It holds a signature
 * tooltip checkbox, two radio groups for color information and color scale base, and a threshold
 * row with a checkbox, a number field and a percent label. The dialog listens to its own threshold
 * checkbox, so the number field is enabled only while the box is ticked. applyFields parses the
 * threshold first and applies nothing when the text is not a number.
 */
package com.zendeno.frontend.settings;

import com.zendeno.frontend.FrontendUtil;

import com.zendeno.model.ConfigNode;

import com.app.ui.EnumRadioGroup;
import com.app.ui.LookAndFeelUtils;
import com.app.ui.RangeTextField;
import com.zendeno.frontend.Host;
import com.zendeno.frontend.chart.options.MethodFilter;
import com.zendeno.frontend.chart.options.TimeCalculation;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CallGraphSettingsDialog extends LegendModel<Host> implements ActionListener
{
    private static final String SETTINGS_KEY = "zendeno.views.cpu.graph.settings";

    private EnumRadioGroup<TimeCalculation> colorInfoSelector;
    private EnumRadioGroup<MethodFilter> colorScaleSelector;
    private JCheckBox showSignatureTooltips;
    private JCheckBox hideThresholdCheckBox;
    private RangeTextField thresholdField;

    /**
     * Constructs a dialog for controlling the call graph appearance.
     */
    public CallGraphSettingsDialog(Host owner)
    {
        super(owner);
        setUseTabs(false);
        buildDialog();
    }

    public MethodGraphSettings getSettings()
    {
        return getOwner().getSession().getMethodGraphSettings();
    }

    public void actionPerformed(ActionEvent e)
    {
        // Only the threshold checkbox is handled here; every other event goes on to the base
        // dialog's handler.
        if (e.getSource() == hideThresholdCheckBox)
            updateThresholdEnabled();
        else
            super.actionPerformed(e);
    }

    protected String getSettingsKey()
    {
        return SETTINGS_KEY;
    }

    protected void populateFields()
    {
        MethodGraphSettings settings = getSettings();

        colorInfoSelector.selectKey(settings.getColorInformation());
        colorScaleSelector.selectKey(settings.getColorScaleBase());
        showSignatureTooltips.setSelected(settings.isShowSignature());
        hideThresholdCheckBox.setSelected(settings.isUsePercentageThreshold());
        // String.valueOf turns 0.5f into the text 0.5, which parses back to the same value on
        // apply.
        thresholdField.setText(String.valueOf(settings.getPercentageThreshold()));

        // setSelected does not fire an ActionEvent, so the field's enabled state has to be synced
        // by hand after loading.
        updateThresholdEnabled();
    }

    protected boolean applyFields()
    {
        MethodGraphSettings settings = getSettings();

        try {
            // Parsing comes first, so a bad number aborts before any setting is written. For
            // example, the text 2.5 stores 2.5f, while an empty or non-numeric field returns false
            // and changes nothing. The text is parsed even when the threshold checkbox is off.
            settings.setPercentageThreshold(Float.parseFloat(thresholdField.getText()));
        } catch (NumberFormatException e) {
            FrontendUtil.showMessage(this, "Please enter a decimal number.", 0);
            thresholdField.requestFocus();
            // Returning false keeps the dialog open, because LegendModel finishes the cancel only
            // when apply succeeds.
            return false;
        }

        settings.setUsePercentageThreshold(hideThresholdCheckBox.isSelected());
        settings.setColorInformation(colorInfoSelector.getSelectedKey());
        settings.setColorScaleBase(colorScaleSelector.getSelectedKey());
        settings.setShowSignature(showSignatureTooltips.isSelected());

        return true;
    }

    protected void createButtons()
    {
        super.createButtons();

        colorInfoSelector = new EnumRadioGroup<>(TimeCalculation.values());
        colorScaleSelector = new EnumRadioGroup<>(MethodFilter.values());
        showSignatureTooltips = new JCheckBox("Show signature tooltips");
        hideThresholdCheckBox = new JCheckBox("Hide calls with less than ");
        thresholdField = new RangeTextField(5);
        thresholdField.setAllowSingleDot(true);
        // Capping the maximum size at the preferred size stops layouts that honour it from
        // stretching the field.
        thresholdField.setMaximumSize(thresholdField.getPreferredSize());
    }

    protected void layoutDialog()
    {
        super.layoutDialog();

        setTitle("Call Graph View Settings");

        JPanel panel = getPlainPanel();

        panel.setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;

        panel.add(createDisplayOptionsPanel(), constraints);

        constraints.gridy++;
        panel.add(createSelectorPanel("Color Information", colorInfoSelector), constraints);

        constraints.gridy++;
        panel.add(createSelectorPanel("Color Scale Base", colorScaleSelector), constraints);

        constraints.gridy++;
        panel.add(createThresholdPanel(), constraints);

        constraints.gridy++;
        constraints.weighty = 1;
        constraints.fill = GridBagConstraints.BOTH;
        panel.add(new JPanel(), constraints);
    }

    protected void addListeners()
    {
        super.addListeners();
        // Registering here lets actionPerformed toggle the threshold field as the box is clicked.
        hideThresholdCheckBox.addActionListener(this);
    }

    private JPanel createDisplayOptionsPanel()
    {
        JPanel panel = createBoxPanel("Display Options");

        panel.add(showSignatureTooltips);
        return panel;
    }

    private JPanel createThresholdPanel()
    {
        JPanel panel = LookAndFeelUtils.createTitledPanel("Display Threshold");
        panel.setLayout(new GridBagLayout());

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = new Insets(0, 0, 0, 3);
        panel.add(hideThresholdCheckBox, constraints);

        constraints.gridx++;
        panel.add(thresholdField, constraints);

        constraints.gridx++;
        // Only the percent label takes the spare width, so the checkbox and field stay packed at
        // the left.
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(new JLabel("%"), constraints);

        return panel;
    }

    private void updateThresholdEnabled()
    {
        thresholdField.setEnabled(hideThresholdCheckBox.isSelected());
    }

    public ConfigNode getSettingsObject()
    {
        return getSettings();
    }
}
