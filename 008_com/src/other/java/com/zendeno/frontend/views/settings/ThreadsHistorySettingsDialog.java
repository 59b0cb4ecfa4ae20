/*
 * Extends the history settings dialog for the threads history view with two checkboxes for
 * lock-graph tool tips and thread group names. Its load and save steps wrap the superclass's
 * steps. It adds its options panel through the addLeadingOptions hook, so the panel sits above the
 * time axis panel. The constructor calls init() once the superclass is set up.
 */
package com.zendeno.frontend.views.settings;

import java.awt.GridBagConstraints;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import com.zendeno.frontend.MainWindow;
import com.zendeno.view.settings.ThreadsHistorySettings;

public class ThreadsHistorySettingsDialog extends HistorySettingsDialog {
    private static final String THREADS_HISTORY_SETTINGS_KEY = "zendeno.views.threads.history.settings";
    private JCheckBox showToolTips;
    private JCheckBox showThreadGroupNames;

    public ThreadsHistorySettingsDialog(MainWindow window) {
        super(window);
        init();
    }

    /**
     * The return type narrows to ThreadsHistorySettings, so the loading and saving steps here can
     * reach the threads-specific flags.
     */
    @Override
    protected ThreadsHistorySettings getViewSettings() {
        return getWindow().getSettings2().getThreadsHistorySettings();
    }

    @Override
    protected String getSettingsKey() {
        return THREADS_HISTORY_SETTINGS_KEY;
    }

    @Override
    protected void loadSettings() {
        // The superclass fields are loaded first, then the two checkboxes here.
        super.loadSettings();
        ThreadsHistorySettings settings = getViewSettings();
        showToolTips.setSelected(settings.isMonitorToolTips());
        showThreadGroupNames.setSelected(settings.isShowGroupNames());
    }

    @Override
    protected boolean saveSettings() {
        // The two flags are stored before the superclass saves its fields. The result of the
        // superclass save is returned unchanged.
        ThreadsHistorySettings settings = getViewSettings();
        settings.setMonitorToolTips(showToolTips.isSelected());
        settings.setShowGroupNames(showThreadGroupNames.isSelected());
        return super.saveSettings();
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        showToolTips = new JCheckBox("Show tool tips with stack traces from the locking history graph");
        showThreadGroupNames = new JCheckBox("Show thread group names in brackets");
    }

    @Override
    protected void layoutComponents() {
        // Runs after the superclass layout, so this title replaces any set there.
        super.layoutComponents();
        setTitle("Threads History View Settings");
    }

    @Override
    protected void addLeadingOptions(JPanel panel, GridBagConstraints constraints) {
        super.addLeadingOptions(panel, constraints);
        // The options panel goes on the current row (row 0 when nothing came before). gridy is
        // then advanced, because the caller adds the time axis panel at whatever row the hook
        // leaves.
        panel.add(createOptionsPanel(), constraints);
        constraints.gridy++;
    }

    private JPanel createOptionsPanel() {
        JPanel panel = createTitledPanel("Options", 1);

        panel.add(showToolTips);
        panel.add(showThreadGroupNames);

        return panel;
    }


}
