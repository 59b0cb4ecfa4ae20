/*
 * Swing tab for the thread-profiling options of the selected session: whether monitor contentions
 * are recorded, two monitor thresholds in microseconds, recording of java.util.concurrent events,
 * and whether system threads are shown. The constructor builds, lays out and wires the components,
 * onCreated copies the stored values into them, and isInputValid writes them back. Before each
 * setter, isInputValid passes the new and old value to the base class's change hooks. The monitor
 * check box controls whether the threshold spinners and the concurrent-events box are enabled;
 * this is checked again on every click and after each load. Most values live in the selection's
 * ProfilingSettings, but the monitor flag sits on the session config itself and is stored
 * inverted.
 */
package com.zendeno.frontend.cpusettings;

import com.zendeno.frontend.FrontendUtil;

import com.app.ui.LookAndFeelUtils;
import com.zendeno.core.comm.message.ProfilingSettings;
import com.zendeno.frontend.classpath.SessionConfig2;
import com.zendeno.frontend.classpath.SettingsEditorBase;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JSpinner.DefaultEditor;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class ThreadProfilingPanel extends SettingsEditorBase implements ActionListener {

	/**
	 * Help key passed to FrontendUtil.enableHelp for this tab.
	 */
	private static final String threadSettingsKey = "zendeno.sessions.profiling.thread";
	
	private JCheckBox monitorCheckBox;
	private JSpinner contentionSpinner;
	private JSpinner waitingSpinner;
	private JCheckBox concurrentEventsCheckBox;
	private JCheckBox systemThreadsCheckBox;

	/**
	 * Order matters: layout and listeners read the fields that createComponents assigns, so
	 * running them earlier would hit null components.
	 */
	public ThreadProfilingPanel(ProfilingSettingsDialog dialog) {
		super(dialog);
		
		createComponents();
		layoutComponents();
		addListeners();
	}
	
	/**
	 * Only the monitor check box registers this listener, so every event here means the monitor
	 * selection may have changed.
	 */
	public void actionPerformed(ActionEvent event) {
		updateEnabledState();
	}

	/**
	 * Always returns true and rejects nothing; it serves as the commit step that copies every
	 * widget value into the selection.
	 */
	public boolean isInputValid() {
		SessionConfig2 config = getSettings().getSelection();
		ProfilingSettings profilerConfig = config.getProfilerConfig();
		
		// Inverted because the stored flag means "disabled": a ticked box gives false, a cleared
		// box gives true.
		boolean newDisableMonitors = !monitorCheckBox.isSelected();
		onBooleanChanged(newDisableMonitors, config.isDisableMonitorContentions());
		config.setDisableMonitorContentions(newDisableMonitors);
		
		// The cast relies on the model holding Integer values, which holds because the default
		// SpinnerNumberModel starts at Integer 0 and onCreated only sets Integers.
		int newContentionThreshold = ((Integer)contentionSpinner.getValue()).intValue();
		onIntChanged(newContentionThreshold, profilerConfig.getContentionThreshold());
		profilerConfig.setContentionThreshold(newContentionThreshold);
		
		int newWaitingThreshold = ((Integer)waitingSpinner.getValue()).intValue();
		onIntChanged(newWaitingThreshold, profilerConfig.getWaitingThreshold());
		profilerConfig.setWaitingThreshold(newWaitingThreshold);
		
		onBooleanChanged(concurrentEventsCheckBox.isSelected(), profilerConfig.isRecordConcurrentEvents());
		profilerConfig.setRecordConcurrentEvents(concurrentEventsCheckBox.isSelected());
		
		onBooleanChanged(systemThreadsCheckBox.isSelected(), profilerConfig.isShowSystemThreads());
		profilerConfig.setShowSystemThreads(systemThreadsCheckBox.isSelected());
		
		return true;
	}

	/**
	 * Dereferences every component, so it must run after createComponents; it ends with
	 * updateEnabledState so the spinners follow the loaded check box, not the empty one seen
	 * during layout.
	 */
	protected void onCreated() {
		SessionConfig2 config = getSettings().getSelection();
		ProfilingSettings profilerConfig = config.getProfilerConfig();
		
		monitorCheckBox.setSelected(!config.isDisableMonitorContentions());
		concurrentEventsCheckBox.setSelected(profilerConfig.isRecordConcurrentEvents());
		contentionSpinner.setValue(Integer.valueOf(profilerConfig.getContentionThreshold()));
		waitingSpinner.setValue(Integer.valueOf(profilerConfig.getWaitingThreshold()));
		systemThreadsCheckBox.setSelected(profilerConfig.isShowSystemThreads());
		
		updateEnabledState();
	}

	private void createComponents() {
		monitorCheckBox = new JCheckBox("Enable monitor recording");
		// Both editors are 9 columns wide; an arrow click moves the contention threshold by 100 µs
		// and the waiting threshold by 100000 µs.
		contentionSpinner = createSpinner(9, 100);
		waitingSpinner = createSpinner(9, 100000);
		concurrentEventsCheckBox = new JCheckBox("Record java.util.concurrent events");
		systemThreadsCheckBox = new JCheckBox("Show system threads");
	}
	
	/**
	 * The default SpinnerNumberModel starts at 0 with no minimum or maximum, and only the step
	 * size is changed here. The editor cast assumes the default editor a number model gets, which
	 * is a DefaultEditor subclass.
	 */
	private JSpinner createSpinner(int columns, int stepSize) {
		SpinnerNumberModel model = new SpinnerNumberModel();
		model.setStepSize(Integer.valueOf(stepSize));
		JSpinner spinner = new JSpinner(model);
		((DefaultEditor)spinner.getEditor()).getTextField().setColumns(columns);
		return spinner;
	}

	private void layoutComponents() {
		setLayout(new MigLayout("insets 0, fillx, wrap"));
		add(createMonitorsPanel(), "growx");
		add(createThreadFilterPanel(), "growx");
		// Also called here so the dependent fields already reflect the check box before onCreated
		// loads real values.
		updateEnabledState();
		FrontendUtil.enableHelp(this, threadSettingsKey);
	}

	private void addListeners() {
		monitorCheckBox.addActionListener(this);
	}

	private JPanel createMonitorsPanel() {
		JPanel panel = LookAndFeelUtils.createTitledPanel("Monitors");
		// Three columns (label, spinner, unit); the first row holds the check box, the next two
		// rows are baseline-aligned spinner rows, and an unrelated gap comes before the last row.
		panel.setLayout(new MigLayout("insets 0", "[][][]", "[][al base][al base]unrel[]"));
		panel.add(monitorCheckBox, "spanx, wrap");
		addSpinnerRow(panel, "Monitor contention threshold:", contentionSpinner);
		addSpinnerRow(panel, "Monitor waiting threshold:", waitingSpinner);
		// Indented by checkWidth so the dependent check box lines up under the text of the monitor
		// check box.
		panel.add(concurrentEventsCheckBox, "spanx, wrap, gapleft " + checkWidth);
		return panel;
	}

	/**
	 * Adds label, spinner and microsecond unit as one row; bindEnabled ties both labels to the
	 * spinner, so disabling the spinner greys the whole row.
	 */
	private void addSpinnerRow(JPanel panel, String text, JSpinner spinner) {
		panel.add(LookAndFeelUtils.bindEnabled(new JLabel(text), spinner), "gapleft" + checkWidth);
		panel.add(spinner);
		panel.add(LookAndFeelUtils.bindEnabled(new JLabel(" \u00b5s"), spinner), "wrap");
	}
	
	private JPanel createThreadFilterPanel() {
		JPanel panel = LookAndFeelUtils.createTitledPanel("Thread Filter");
		panel.setLayout(new MigLayout("insets 0, wrap"));
		panel.add(systemThreadsCheckBox);
		return panel;
	}
	
	/**
	 * Only the monitor check box decides: when it is cleared, both thresholds and the
	 * concurrent-events box are disabled, though their values are still saved.
	 */
	private void updateEnabledState() {
		boolean recordMonitors = monitorCheckBox.isSelected();
		contentionSpinner.setEnabled(recordMonitors);
		waitingSpinner.setEnabled(recordMonitors);
		concurrentEventsCheckBox.setEnabled(recordMonitors);
	}


}
