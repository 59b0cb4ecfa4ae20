/*
 * Settings dialog for the thread monitor view, with five check boxes that choose which thread
 * states are shown. It extends AbstractSettingsDialog directly rather than SettingsPageBase, so it
 * has no scale-to-fit, bookmark or grid-line options. Each box maps one to one onto a
 * ThreadMonitorConfig flag, read in updateControls and written in applyChanges, and the config is
 * fetched from the session each time.
 */
package com.zendeno.frontend.monitor.settings;

import com.zendeno.config.view.ComparisonConfig;
import com.zendeno.config.view.ThreadMonitorConfig;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class ThreadMonitorSettingsPage extends AbstractSettingsDialog<MainWindow> {

    private JCheckBox runnableBox;
    private JCheckBox waitingBox;
    private JCheckBox blockedBox;
    private JCheckBox netIoBox;
    private JCheckBox deadBox;

    public ThreadMonitorSettingsPage(MainWindow mainWindow) {
        super(mainWindow);
        // As in SettingsPageBase and TreeSettingsDialog, scrolling is turned off before initDialog
        // runs.
        setScrollable(false);
        initDialog();
    }

    @Override
    public ComparisonConfig getSettings() {
        return getThreadMonitorConfig();
    }

    protected ThreadMonitorConfig getThreadMonitorConfig() {
        return getSession().getThreadMonitorViewConfig();
    }

    @Override
    protected void updateControls() {
        ThreadMonitorConfig settings = getThreadMonitorConfig();

        runnableBox.setSelected(settings.isShowRunnable());
        waitingBox.setSelected(settings.isShowWaiting());
        blockedBox.setSelected(settings.isShowBlocked());
        netIoBox.setSelected(settings.isShowNetIo());
        deadBox.setSelected(settings.isShowDead());
    }

    @Override
    protected boolean applyChanges() {
        ThreadMonitorConfig settings = getThreadMonitorConfig();
        settings.setShowRunnable(runnableBox.isSelected());
        settings.setShowWaiting(waitingBox.isSelected());
        settings.setShowBlocked(blockedBox.isSelected());
        settings.setShowNetIo(netIoBox.isSelected());
        settings.setShowDead(deadBox.isSelected());

        // None of the inputs can be invalid, so applying always succeeds; all five flags are
        // written even when unchanged.
        return true;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        runnableBox = new JCheckBox(FrontendMessages.getMessage("show.runnable.checkbox"));
        waitingBox = new JCheckBox(FrontendMessages.getMessage("show.waiting.checkbox"));
        blockedBox = new JCheckBox(FrontendMessages.getMessage("show.blocked.checkbox"));
        netIoBox = new JCheckBox(FrontendMessages.getMessage("show.netio.checkbox"));
        deadBox = new JCheckBox(FrontendMessages.getMessage("show.dead.checkbox"));
    }

    @Override
    protected void buildPanel() {
        super.buildPanel();
        setTitle(FrontendMessages.getMessage("threads.monitor.view.settings.title"));

        getContentPanel().add(createThreadsPanel());
    }

    /**
     * The boxes appear in the same order in which they are loaded and saved: runnable, waiting,
     * blocked, net I/O, dead.
     */
    private JPanel createThreadsPanel() {
        JPanel panel = createTitledPanel(FrontendMessages.getMessage("show.threads.title"));
        panel.add(runnableBox);
        panel.add(waitingBox);
        panel.add(blockedBox);
        panel.add(netIoBox);
        panel.add(deadBox);
        return panel;
    }
}
