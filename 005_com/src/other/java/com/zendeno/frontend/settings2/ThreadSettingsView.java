/*
 * Edits the thread and monitor settings of the host's session configuration through four
 * checkboxes in two titled panels. onActivate loads them and applySettings stores them back,
 * reporting each to trackChange. The monitor-recording checkbox is shown as enabled, while the
 * configuration stores the inverse as a monitor-recording-disabled flag. That checkbox also drives
 * updateEnabledState, which greys out the two dependent monitor options whenever recording is off.
 */
package com.zendeno.frontend.settings2;

import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.panels.SettingsHost;
import com.zendeno.frontend.panels.SettingsView;
import com.zendeno.settings.SessionConfig2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ThreadSettingsView extends SettingsView implements ActionListener {

	public static final String title = FrontendMessages.getMessage("thread.profiling.view.title");

	/**
	 * Help topic key attached to the monitor-recording help label.
	 */
	private static final String threadsKey = "zendeno.threads";

	private JCheckBox monitorRecordingCheckBox;
	private JCheckBox concurrentEventsCheckBox;
	private JCheckBox exactSamplingCheckBox;
	private JCheckBox systemThreadsCheckBox;

	public ThreadSettingsView(SettingsHost owner) {
		super(owner);
		initialize();
		layoutComponents();
		registerListeners();
	}

	@Override
	public String getTitle()
		{return title;}
	
	/**
	 * Registered only on the monitor-recording checkbox, so each click re-evaluates the two
	 * dependent options.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		updateEnabledState();
	}

	@Override
	protected boolean applySettings() {
		SessionConfig2 sessionConfig = getOwner().getSessionConf();
		// Inverted here and again in onActivate: a ticked checkbox stores false and an unticked
		// one stores true.
		boolean noMonitorRecording = !monitorRecordingCheckBox.isSelected();
		trackChange(noMonitorRecording, sessionConfig.isMonitorRecordingDisabled());
		sessionConfig.setMonitorRecordingDisabled(noMonitorRecording);
		// Dependent options are saved even while disabled, so their last state is kept when
		// monitor recording is turned off.
		trackChange(concurrentEventsCheckBox.isSelected(), sessionConfig.isRecordConcurrentEvents());
		sessionConfig.setRecordConcurrentEvents(concurrentEventsCheckBox.isSelected());
		trackChange(exactSamplingCheckBox.isSelected(), sessionConfig.isExactSamplingMonitorCallStacks());
		sessionConfig.setExactSamplingMonitorCallStacks(exactSamplingCheckBox.isSelected());
		trackChange(systemThreadsCheckBox.isSelected(), sessionConfig.isShowSystemThreads());
		sessionConfig.setShowSystemThreads(systemThreadsCheckBox.isSelected());
		return true;
	}

	@Override
	public void onActivate() {
		SessionConfig2 sessionConfig = getOwner().getSessionConf();
		monitorRecordingCheckBox.setSelected(!sessionConfig.isMonitorRecordingDisabled());
		concurrentEventsCheckBox.setSelected(sessionConfig.isRecordConcurrentEvents());
		exactSamplingCheckBox.setSelected(sessionConfig.isExactSamplingMonitorCallStacks());
		systemThreadsCheckBox.setSelected(sessionConfig.isShowSystemThreads());
		// setSelected fires no action event, so the enabled state has to be refreshed explicitly
		// after loading.
		updateEnabledState();
	}

	private void initialize() {
		monitorRecordingCheckBox = new JCheckBox(FrontendMessages.getMessage("enable.monitor.recording.checkbox"));
		concurrentEventsCheckBox = new JCheckBox(FrontendMessages.getMessage("record.concurrent.events.checkbox"));
		exactSamplingCheckBox = new JCheckBox(FrontendMessages.getMessage("exact.sampling.monitor.callstacks.checkbox"));
		systemThreadsCheckBox = new JCheckBox(FrontendMessages.getMessage("show.system.threads.checkbox"));
	}

	private void layoutComponents() {
		setLayout(new MigLayout("insets 0, fillx, wrap"));
		add(createMonitorPanel(), "growx");
		add(createFilterPanel(), "growx");
		// Runs once at build time, while every checkbox is still unselected, so the dependent
		// options start disabled until onActivate loads real values.
		updateEnabledState();
	}

	private void registerListeners() {
		monitorRecordingCheckBox.addActionListener(this);
	}

	private JPanel createMonitorPanel() {
		JPanel panel = SwingUtils.createTitledPanel(FrontendMessages.getMessage("monitors.title"));
		panel.setLayout(new MigLayout("insets 0, wrap", "[]"));
		panel.add(monitorRecordingCheckBox, "split 2");
		panel.add(new HelpLabel(HelpLabel.withHelpTopic(FrontendMessages.getMessage("monitor.recording.more"), threadsKey), monitorRecordingCheckBox));
		// The gapleft indent marks the concurrent-events and exact-sampling options as depending
		// on monitor recording.
		panel.add(concurrentEventsCheckBox, "gapleft " + defaultInset);
		ComponentFactory.addSizedRow(exactSamplingCheckBox, "gapleft " + defaultInset, panel, FrontendMessages.getHtml("thread.settings.sampling.call.stacks", "If sampling is " +
				"enabled, ZendeNo can still record the exact call stacks of waiting and blocking threads." +
				"<p>Only select this option if you are interested in these callstacks, because this recording introduces " +
				"substantial overhead.</p>"));
		return panel;
	}

	private JPanel createFilterPanel() {
		JPanel panel = SwingUtils.createTitledPanel(FrontendMessages.getMessage("thread.filter.title"));
		panel.setLayout(new MigLayout("insets 0, wrap"));
		panel.add(systemThreadsCheckBox, "split 2");
		panel.add(new HelpLabel(FrontendMessages.getHtml("thread.settings.show.system.threads", "By default, ZendeNo does " +
				"not show system threads where no user code can ever run. If you would like to see all threads, select this option."), systemThreadsCheckBox));
		return panel;
	}

	/**
	 * Both dependent checkboxes follow the monitor-recording checkbox. Only their enabled state
	 * changes; their selection is left as it is.
	 */
	private void updateEnabledState() {
		boolean enabled = monitorRecordingCheckBox.isSelected();
		concurrentEventsCheckBox.setEnabled(enabled);
		exactSamplingCheckBox.setEnabled(enabled);
	}

}
