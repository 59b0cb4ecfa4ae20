/*
 * Holds a spinner for the maximum snapshot size in MB, initialised from the config catalog's
 * stored value, and adds it with a label, unit and help button to a MigLayout panel. getMaxSize
 * reads the committed spinner value, which JfrTemplateOptions.saveSettings writes back to the
 * config and the wizard puts into the RecordingSpec.
 */
package com.zendeno.frontend.jfr.options;

import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.HelpButton;
import com.welneria.framework.gui.SpinnerSupport;
import com.zendeno.config.ConfigManager;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

/**
 * Sub-panel for the maximum size option.
 */
public class MaxSizeOptions {

	public static final String MAX_SIZE_KEY = "maxSize";

	private JSpinner sizeSpinner;

	public MaxSizeOptions() {
		sizeSpinner = ComponentFactory.createSpinner(20, MAX_SIZE_KEY);
		sizeSpinner.setValue(ConfigManager.getInstance().getCatalog().getMaxSnapshotSize());
	}

	/**
	 * Expects a MigLayout panel, since the constraint strings below are MigLayout syntax.
	 */
	public void addTo(JPanel panel) {
		panel.add(new JLabel(FrontendMessages.getMessage("maximum.snapshot.size.label")));
		// "split" keeps the spinner, the MB label and the help button in one cell, and "wrap" on
		// the last of them ends the row.
		panel.add(sizeSpinner, "split");
		panel.add(new JLabel("MB"));
		panel.add(new HelpButton(
			FrontendMessages.getText(
				"maximum.jfr.snapshot.size",
				"JFR snapshots can rapidly expand over time due to their continuous recording nature. " +
				"Rather than cumulating data, JFR collects and stores a detailed, time-stamped record " +
				"of each new event. The maximum snapshot size constraint is needed to prevent " +
				"excessive storage utilization." +
				"<p>If the maximum size is reached, older events will be discarded " +
				"while new events will continue to be recorded. " +
				"This process is an automatic mechanism of JFR.</p>"
				),
			new JComponent[] {sizeSpinner}
		), "wrap");
	}

	public int getMaxSize() {
		return (Integer)SpinnerSupport.getCommittedValue(sizeSpinner);
	}

}
