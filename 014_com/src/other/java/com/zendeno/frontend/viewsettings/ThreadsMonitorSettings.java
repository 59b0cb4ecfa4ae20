/*
 * Threads monitor view settings page with five checkboxes that choose which thread states are
 * shown, copied one to one to and from the session's ThreadsMonitorViewSettings. It extends
 * NoticeComponent directly rather than SettingsPage, so it does not use the stale flag, and
 * saveToConfig() always returns true. createButtons() creates the checkboxes and buildLayout()
 * places them in one Show Threads panel. They must exist before loading or saving.
 */
package com.zendeno.frontend.viewsettings;

import com.zendeno.frontend.SessionFrame;
import com.zendeno.settings.view.ThreadsMonitorViewSettings;
import com.zendeno.settings.view.ViewSettingsBase;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class ThreadsMonitorSettings extends NoticeComponent<SessionFrame> {

    private JCheckBox runnableBox;
    private JCheckBox waitingBox;
    private JCheckBox blockedBox;
    private JCheckBox netIoBox;
    private JCheckBox deadBox;

    public ThreadsMonitorSettings(SessionFrame parent) {
        super(parent);
        setScrollable(false);
        init();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ViewSettingsBase getSettings() {
        return getMonitorSettings();
    }

    protected ThreadsMonitorViewSettings getMonitorSettings() {
        return getFrame().getSessionConf().getThreadsMonitorSettings();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadFromConfig() {
        ThreadsMonitorViewSettings config = getMonitorSettings();

        runnableBox.setSelected(config.isShowRunnable());
        // The waiting box maps to the waiting-on-condition property, and the blocked box to the
        // waiting-on-monitor property.
        waitingBox.setSelected(config.isShowWaitingOnCondition());
        blockedBox.setSelected(config.isShowWaitingOnMonitor());
        netIoBox.setSelected(config.isShowNetIo());
        deadBox.setSelected(config.isShowDead());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean saveToConfig() {
        ThreadsMonitorViewSettings config = getMonitorSettings();

        // Each box writes back to the same property it was loaded from.
        config.setShowRunnable(runnableBox.isSelected());
        config.setShowWaitingOnCondition(waitingBox.isSelected());
        config.setShowWaitingOnMonitor(blockedBox.isSelected());
        config.setShowNetIo(netIoBox.isSelected());
        config.setShowDead(deadBox.isSelected());

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void createButtons() {
        super.createButtons();

        runnableBox = new JCheckBox("Show runnable threads");
        waitingBox = new JCheckBox("Show waiting threads");
        blockedBox = new JCheckBox("Show blocked threads");
        netIoBox = new JCheckBox("Show threads in net I/O");
        deadBox = new JCheckBox("Show dead threads");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void buildLayout() {
        super.buildLayout();
        setTitle("Threads Monitor View Settings");

        JPanel mainPanel = getMainPanel();
        mainPanel.add(buildThreadsPanel());
    }

    private JPanel buildThreadsPanel() {
        // The boxes appear in the same order in which they are loaded and saved.
        JPanel panel = createVerticalPanel("Show Threads");

        panel.add(runnableBox);
        panel.add(waitingBox);
        panel.add(blockedBox);
        panel.add(netIoBox);
        panel.add(deadBox);

        return panel;
    }
}
