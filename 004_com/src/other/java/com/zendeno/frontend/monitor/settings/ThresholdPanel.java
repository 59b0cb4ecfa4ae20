/*
 * Panel with two integer spinners for the blocking and waiting thresholds, each followed by a
 * microsecond unit label, with an explanation text below. Setters put a value straight into a
 * spinner. Getters first pass the spinner to GuiUtils.commitSpinner and cast the result to
 * Integer. Each row is a label, the spinner and the unit, laid out with MigLayout.
 */
package com.zendeno.frontend.monitor.settings;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.MultiLineLabel;
import com.welneria.framework.gui.components.base.RendererComponent;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class ThresholdPanel extends RendererComponent {
	private static final String unitLabel = "µs";
	private JSpinner blockingSpinner;
	private JSpinner waitingSpinner;

	public ThresholdPanel(RendererComponent renderer) {
		super(renderer);

		createSpinners();
		buildLayout();
	}

	public int getBlockingThreshold() {
		// The cast matches the no-argument SpinnerNumberModel, whose values are Integers.
		return (Integer) GuiUtils.commitSpinner(blockingSpinner);
	}

	public void setBlockingThreshold(int blockingThreshold) {
		blockingSpinner.setValue(blockingThreshold);
	}

	public int getWaitingThreshold() {
		return (Integer) GuiUtils.commitSpinner(waitingSpinner);
	}

	public void setWaitingThreshold(int waitingThreshold) {
		waitingSpinner.setValue(waitingThreshold);
	}

	private void createSpinners() {
		// Both spinners are nine columns wide. The arrows step by 100 for blocking and by 100000
		// for waiting, so one click up from 0 gives 100 or 100000.
		blockingSpinner = createSpinner(9, 100);
		waitingSpinner = createSpinner(9, 100000);
	}

	private void buildLayout() {
		configure(this);
		// Four columns: label, spinner, unit, and a growing last column that takes up any extra
		// width.
		setLayout(new MigLayout("insets 0", "[][][][grow]"));

		addRow(FrontendMessages.getMessage("monitor.blocking.threshold.label"), blockingSpinner);
		addRow(FrontendMessages.getMessage("monitor.waiting.threshold.label"), waitingSpinner);

		String warning = FrontendMessages.getHtml("monitor.history.threshold.warning", "All events with a duration that is lower than the configured threshold will be discarded."
				+ "<p><b>Warning:</b> If you lower the thresholds, more data will be recorded. Please note that the associated memory overhead grows linearly in time.</p>");
		// Starts a new row after a paragraph gap and spans all columns. A small width hint with
		// growx lets the text wrap to the panel width instead of widening the panel.
		add(configure(new MultiLineLabel(warning)), "newline para, growx, spanx, w 100");
	}

	private void addRow(String title, JSpinner spinner) {
		// The label is passed through bindEnabled together with its spinner.
		add(SwingLafUtils.bindEnabled(configure(new JLabel(title)), spinner));
		add(configure(spinner), "gapright unrel");
		// aligny base lines the unit up with the spinner text, and wrap ends the row.
		add(SwingLafUtils.bindEnabled(configure(new JLabel(unitLabel)), spinner), "aligny base, wrap");
	}

	private JSpinner createSpinner(int columns, int stepSize) {
		// The no-argument model starts at 0 with no minimum or maximum, so any int value,
		// negatives included, can be entered.
		SpinnerNumberModel numberModel = new SpinnerNumberModel();
		numberModel.setStepSize(stepSize);
		JSpinner spinner = new JSpinner(numberModel);
		((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().setColumns(columns);
		return spinner;
	}
}
