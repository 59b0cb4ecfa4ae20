/*
 * Edits thread-related settings of a session's SessionConfig with three checkboxes: monitor
 * recording, recording of concurrency events, and display of system threads. The monitor checkbox
 * is the inverse of the stored disable-monitor-contentions flag, and loadSettings and applyChanges
 * convert in both directions. The concurrency checkbox is enabled only while monitor recording is
 * selected. updateConcurrentEnabled enforces this after layout, after loading and on each click of
 * the monitor checkbox, the only component this panel listens to.
 */
package com.zendeno.frontend.recordingsettings;

import com.welneria.framework.gui.HelpLabel;
import com.zendeno.config.SessionConfig;
import com.zendeno.frontend.tags.ConfigPanel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.tags.PanelContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ThreadSettingsView extends ConfigPanel implements ActionListener {
    public static final String TITLE = FrontendMessages.getMessage("thread.profiling.view.title");
    /**
     * Help topic identifier handed to HelpLabel.withHelpTopic for the monitor recording help
     * label.
     */
    private static final String HELP_TOPIC = "zendeno.threads";

    private JCheckBox monitorRecordingCheckBox;
    private JCheckBox concurrentEventsCheckBox;
    private JCheckBox systemThreadsCheckBox;

    /**
     * initComponents runs first, since buildLayout and addListeners both use the checkboxes it
     * creates.
     */
    public ThreadSettingsView(PanelContext panelContext) {
        super(panelContext);
        initComponents();
        buildLayout();
        addListeners();
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        updateConcurrentEnabled();
    }

    @Override
    protected boolean applyChanges() {
        SessionConfig sessionConf = getSession().getSessionConf();

        // Checked means recording is on, so the config stores the negated state; for example, an
        // unchecked box saves true.
        boolean disableMonitorRecording = !monitorRecordingCheckBox.isSelected();
        checkChanged(disableMonitorRecording, sessionConf.isDisableMonitorContentions());
        sessionConf.setDisableMonitorContentions(disableMonitorRecording);

        // The concurrency value is saved even while its checkbox is disabled, which keeps the last
        // chosen state.
        checkChanged(concurrentEventsCheckBox.isSelected(), sessionConf.isUtilConcurrentHandling());
        sessionConf.setUtilConcurrentHandling(concurrentEventsCheckBox.isSelected());

        checkChanged(systemThreadsCheckBox.isSelected(), sessionConf.isShowSystemThreads());
        sessionConf.setShowSystemThreads(systemThreadsCheckBox.isSelected());
        return true;
    }

    @Override
    public void loadSettings() {
        SessionConfig sessionConf = getSession().getSessionConf();
        // Inverted again on load: a stored disable flag of true leaves the box unchecked.
        monitorRecordingCheckBox.setSelected(!sessionConf.isDisableMonitorContentions());
        concurrentEventsCheckBox.setSelected(sessionConf.isUtilConcurrentHandling());
        systemThreadsCheckBox.setSelected(sessionConf.isShowSystemThreads());
        // Recomputed after loading so the concurrency checkbox follows the loaded monitor state.
        updateConcurrentEnabled();
    }

    private void initComponents() {
        monitorRecordingCheckBox = new JCheckBox(FrontendMessages.getMessage("enable.monitor.recording.checkbox"));
        concurrentEventsCheckBox = new JCheckBox(FrontendMessages.getMessage("record.concurrent.events.checkbox"));
        systemThreadsCheckBox = new JCheckBox(FrontendMessages.getMessage("show.system.threads.checkbox"));
    }

    private void buildLayout() {
        setLayout(new MigLayout("insets 0, fillx, wrap"));

        add(createMonitorPanel(), "growx");
        add(createFilterPanel(), "growx");

        // Sets the initial enabled state before any settings are loaded.
        updateConcurrentEnabled();
    }

    private void addListeners() {
        monitorRecordingCheckBox.addActionListener(this);
    }

    private JPanel createMonitorPanel() {
        JPanel panel = com.welneria.framework.gui.SwingLafUtils.createTitledPanel(FrontendMessages.getMessage("monitors.title"));
        panel.setLayout(new MigLayout("insets 0, wrap", "[]"));
        panel.add(monitorRecordingCheckBox, "split 2");
        panel.add(new HelpLabel(HelpLabel.withHelpTopic(FrontendMessages.getMessage("monitor.recording.more"), HELP_TOPIC),
                new JComponent[]{monitorRecordingCheckBox}));
        // Indented by checkBoxIndent to show that it depends on the monitor checkbox above.
        panel.add(concurrentEventsCheckBox, "gapleft "+checkBoxIndent);

        return panel;
    }

    private JPanel createFilterPanel() {
        JPanel panel = com.welneria.framework.gui.SwingLafUtils.createTitledPanel(FrontendMessages.getMessage("thread.filter.title"));
        panel.setLayout(new MigLayout("insets 0, wrap"));
        panel.add(systemThreadsCheckBox, "split 2");
        panel.add(
                new HelpLabel(FrontendMessages.getText("thread.settings.show.system.threads",
                        "By default, ZendeNo does not show system threads where no user code can ever run. If you would like to see " +
                                "all threads, select this option."),
                        new JComponent[]{systemThreadsCheckBox}));

        return panel;
    }

    /**
     * Concurrency events can be toggled only while monitor recording is selected.
     */
    private void updateConcurrentEnabled() {
        boolean enabled = monitorRecordingCheckBox.isSelected();
        concurrentEventsCheckBox.setEnabled(enabled);
    }
}
