/*
 * Edits a session's thread-profiling options: monitor recording, recording of java.util.concurrent
 * events and showing system threads. The concurrent-events box is enabled only while monitor
 * recording is checked. Its enabled state is recomputed after layout, on every activation and on
 * each click of the monitor box, which the page listens to. onActivate loads the values from the
 * host's SessionConfig and validateSettings records and stores them, inverting the monitor flag in
 * both directions.
 */
package com.zendeno.frontend.config.pages;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.HelpIcon;
import com.zendeno.config.SessionConfig;
import com.zendeno.frontend.dialogs.SettingsContext;
import com.zendeno.frontend.dialogs.SettingsPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ThreadProfilingSettingsPage extends SettingsPanel implements ActionListener {
    public static final String TITLE = "Thread Profiling";
    /**
     * Passed to HelpIcon.createLinkText as the link target of the monitor recording help.
     */
    private static final String THREADS_HELP_LINK = "zendeno.threads";

    private JCheckBox monitorRecordingBox;
    private JCheckBox concurrentEventsBox;
    private JCheckBox systemThreadsBox;

    public ThreadProfilingSettingsPage(SettingsContext host) {
        super(host);

        createComponents();
        layoutComponents();
        addListeners();
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    public void actionPerformed(ActionEvent actionevent) {
        updateConcurrentEventsEnabled();
    }

    @Override
    protected boolean validateSettings() {
        SessionConfig sessionConf = getHost().getSessionConf();

        // the session stores the inverse of the check box
        boolean monitorsDisabled = !monitorRecordingBox.isSelected();
        recordBooleanChange(monitorsDisabled, sessionConf.isMonitorRecordingDisabled());
        sessionConf.setMonitorRecordingDisabled(monitorsDisabled);

        // The concurrent-events selection is saved even while its box is disabled, so the session
        // keeps it while monitor recording is off.
        recordBooleanChange(concurrentEventsBox.isSelected(), sessionConf.isRecordConcurrentEvents());
        sessionConf.setRecordConcurrentEvents(concurrentEventsBox.isSelected());

        recordBooleanChange(systemThreadsBox.isSelected(), sessionConf.isShowSystemThreads());
        sessionConf.setShowSystemThreads(systemThreadsBox.isSelected());

        return true;
    }

    @Override
    public void onActivate() {
        SessionConfig sessionConf = getHost().getSessionConf();

        monitorRecordingBox.setSelected(!sessionConf.isMonitorRecordingDisabled());
        concurrentEventsBox.setSelected(sessionConf.isRecordConcurrentEvents());
        systemThreadsBox.setSelected(sessionConf.isShowSystemThreads());
        // Needed because JCheckBox.setSelected fires no ActionEvent, so the listener alone would
        // keep the enabled state left from the previous activation.
        updateConcurrentEventsEnabled();
    }

    private void createComponents() {
        monitorRecordingBox = new JCheckBox("Enable monitor recording");
        concurrentEventsBox = new JCheckBox("Record java.util.concurrent events");
        systemThreadsBox = new JCheckBox("Show system threads");
    }

    private void layoutComponents() {
        setLayout(new MigLayout("insets 0, fillx, wrap"));
        add(createMonitorsPanel(), "growx");
        add(createThreadFilterPanel(), "growx");

        // Sets the first enabled state before any session values are loaded; a new JCheckBox is
        // unchecked, so the concurrent-events box starts disabled.
        updateConcurrentEventsEnabled();
    }

    private void addListeners() {
        // Only the monitor box is observed, because it is the only box whose state decides another
        // box's enabled state.
        monitorRecordingBox.addActionListener(this);
    }

    private JPanel createMonitorsPanel() {
        JPanel monitorsPanel = EditorUiUtils.createTitledPanel("Monitors");
        monitorsPanel.setLayout(new MigLayout(
                "insets 0, wrap", "[]"));
        monitorsPanel.add(monitorRecordingBox, "split 2");
        monitorsPanel.add(new HelpIcon(
                HelpIcon.createLinkText("monitor recording", THREADS_HELP_LINK),
                new JComponent[] { monitorRecordingBox }));
        // With wrap, the box lands on the row below the monitor box and its help icon, indented by
        // gapY so it reads as a sub-option of monitor recording.
        monitorsPanel.add(concurrentEventsBox, "gapleft " + gapY);

        return monitorsPanel;
    }

    private JPanel createThreadFilterPanel() {
        JPanel threadFilterPanel = EditorUiUtils.createTitledPanel("Thread Filter");
        threadFilterPanel.setLayout(new MigLayout(
                "insets 0, wrap"));

        threadFilterPanel.add(systemThreadsBox, "split 2");
        threadFilterPanel.add(new HelpIcon(
                "By default, ZendeNo does not show system threads where no user code can ever run. If you would like to see all threads, select this option.",
                new JComponent[] { systemThreadsBox }));

        return threadFilterPanel;
    }

    private void updateConcurrentEventsEnabled() {
        boolean monitorsEnabled = monitorRecordingBox.isSelected();
        concurrentEventsBox.setEnabled(monitorsEnabled);
    }
}
