/*
 * A single-page settings dialog for the call graph, backed by the ClassesView of the host frame's
 * session. createButtons creates the controls that layoutContent places and addListeners wires.
 * Each time the dialog is shown, loadFromModel copies the view's settings into the controls.
 * applyChanges writes them back, but if the threshold text is not a number it shows an error and
 * returns false instead. The hide-threshold box controls whether the threshold field can be
 * edited.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.FilteredTextField;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.session.view.ClassesView;
import com.zendeno.session.view.ViewBase;
import com.zendeno.chart.options.MethodFilter;
import com.zendeno.chart.options.TimeMode;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class CallGraphSettingsDialog extends ViewSettingsDialogBase implements ActionListener {
	/**
	 * Built from TimeMode values, so its selection is cast back to TimeMode in applyChanges.
	 */
	private RadioButtonGroup colorInfoCombo;
	/**
	 * Built from MethodFilter values, so its selection is cast back to MethodFilter in
	 * applyChanges.
	 */
	private RadioButtonGroup colorScaleCombo;
	private JCheckBox signatureTooltipsBox;
	private JCheckBox averageTimesBox;
	private JCheckBox hideThresholdBox;
	private FilteredTextField thresholdField;

	public CallGraphSettingsDialog(FrontendFrame host) {
		super(host);
		setTabsShown(false);
		buildDialog();
	}

	public ClassesView getGraphSettings() {
		return ((FrontendFrame)getSettingsHost()).getSession2().getClassesView();
	}

	public void actionPerformed(ActionEvent e) {
		// Only the hide-threshold box is handled here; events from every other source go to the
		// superclass.
		if (e.getSource() == hideThresholdBox) {
			updateThresholdField();
		}
		else {
			super.actionPerformed(e);
		}
	}

	@Override
	protected String getHelpKey() {
		return VIEW_KEY;
	}

	@Override
	protected void loadFromModel() {
		ClassesView graphSettings = getGraphSettings();
		colorInfoCombo.select(graphSettings.getColorInfo());
		colorScaleCombo.select(graphSettings.getColorScale());
		signatureTooltipsBox.setSelected(graphSettings.isShowSignatures());
		averageTimesBox.setSelected(graphSettings.isShowAverageTimes());
		hideThresholdBox.setSelected(graphSettings.isHideThreshold());
		// Concatenating with "" gives the float's string form, for example 0.5f becomes "0.5".
		thresholdField.setText(graphSettings.getThreshold() + "");
		// Needed because setSelected above fires no action event, so the field's enabled state
		// would not follow the loaded box state.
		updateThresholdField();
	}

	@Override
	protected boolean applyChanges() {
		ClassesView graphSettings = getGraphSettings();
		try {
			// Parsed first, so bad input such as "" or "abc" returns before any setting is written
			// and the view is left unchanged.
			graphSettings.setThreshold(Float.parseFloat(thresholdField.getText()));
		}
		catch (NumberFormatException e) {
			FrontendUtil.showMessage(this, "Please enter a decimal number.", JOptionPane.ERROR_MESSAGE);
			thresholdField.requestFocus();
			// A false result keeps the dialog open, because the base cancel closes it only when
			// applyChanges succeeds.
			return false;
		}
		graphSettings.setHideThreshold(hideThresholdBox.isSelected());
		graphSettings.setColorInfo((TimeMode)colorInfoCombo.getSelected());
		graphSettings.setColorScale((MethodFilter)colorScaleCombo.getSelected());
		graphSettings.setShowSignatures(signatureTooltipsBox.isSelected());
		graphSettings.setShowAverageTimes(averageTimesBox.isSelected());
		return true;
	}

	@Override
	protected void createButtons() {
		super.createButtons();
		colorInfoCombo = new RadioButtonGroup(TimeMode.values());
		colorScaleCombo = new RadioButtonGroup(MethodFilter.values());
		signatureTooltipsBox = new JCheckBox("Show signature tooltips");
		averageTimesBox = new JCheckBox("Show average times in brackets");
		hideThresholdBox = new JCheckBox("Hide calls with less than ");
		// Five columns wide, and its maximum size is capped at its preferred size.
		thresholdField = new FilteredTextField(5);
		thresholdField.setAllowSingleDecimal(true);
		thresholdField.setMaximumSize(thresholdField.getPreferredSize());
	}

	@Override
	protected void layoutContent() {
		super.layoutContent();
		setTitle("Call Graph View Settings");
		JPanel panel = getSinglePanel();
		panel.setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		// Every section goes in column 0 on its own row, and the horizontal fill and weight
		// stretch it to the dialog width.
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weightx = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		panel.add(createDisplayOptionsPanel(), constraints);
		constraints.gridy++;
		panel.add(createSection("Color Information", colorInfoCombo), constraints);
		constraints.gridy++;
		panel.add(createSection("Color Scale Base", colorScaleCombo), constraints);
		constraints.gridy++;
		panel.add(createThresholdPanel(), constraints);
		constraints.gridy++;
		// The last row holds an empty panel with vertical weight 1, which takes all spare height
		// and keeps the sections at the top.
		constraints.weighty = 1;
		constraints.fill = GridBagConstraints.BOTH;
		panel.add(new JPanel(), constraints);
	}

	@Override
	protected void addListeners() {
		super.addListeners();
		hideThresholdBox.addActionListener(this);
	}

	private JPanel createDisplayOptionsPanel() {
		JPanel panel = createTabPanel("Display Options");
		panel.add(signatureTooltipsBox);
		panel.add(averageTimesBox);
		return panel;
	}

	private JPanel createThresholdPanel() {
		JPanel panel = SwingUtils.createTitledPanel("Display Threshold");
		panel.setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.anchor = GridBagConstraints.WEST;
		// Leaves a 3-pixel gap to the right of the box and of the field.
		constraints.insets = new Insets(0, 0, 0, 3);
		panel.add(hideThresholdBox, constraints);
		constraints.gridx++;
		panel.add(thresholdField, constraints);
		constraints.gridx++;
		// The "%" label takes all extra width, which keeps the box and field packed at the left.
		constraints.weightx = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		panel.add(new JLabel("%"), constraints);
		return panel;
	}

	private void updateThresholdField() {
		// The threshold can only be edited while hiding is on; its text is still parsed and saved
		// either way.
		thresholdField.setEnabled(hideThresholdBox.isSelected());
	}

	/**
	 * Returns the ClassesView this dialog edits.
	 */
	public ViewBase onShown() {
		return getGraphSettings();
	}

	/**
	 * Passed to FrontendUtil.enableHelp when the base class lays out the content.
	 */
	private static final String VIEW_KEY = "zendeno.views.cpu.graph.settings";
}
