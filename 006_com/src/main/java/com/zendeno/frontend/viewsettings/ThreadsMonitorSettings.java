/*
 * Settings dialog that chooses which thread states the threads monitor view shows, mapping five
 * checkboxes one to one onto flags of the session's ThreadsView. createButtons creates the
 * checkboxes, layoutContent places them in a single "Show Threads" section with a filler below,
 * loadFromModel copies the flags in and applyChanges copies them back. It builds its layout
 * directly instead of going through the row hooks of the time-axis dialogs.
 */
package com.zendeno.frontend.viewsettings;

import com.zendeno.session.view.ViewBase;
import com.zendeno.session.view.ThreadsView;
import com.zendeno.frontend.FrontendFrame;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class ThreadsMonitorSettings extends ViewSettingsDialogBase {

    private static final String settingsKey = "zendeno.views.threads.monitor.settings";

    private JCheckBox runnableBox;
    private JCheckBox waitingBox;
    private JCheckBox blockedBox;
    private JCheckBox netIoBox;
    private JCheckBox deadBox;

    public ThreadsMonitorSettings(FrontendFrame frontend) {
        super(frontend);
        setTabsShown(false);
        buildDialog();
    }

    @Override
    public ViewBase onShown() {
        return getThreadsMonitor();
    }

    protected ThreadsView getThreadsMonitor() {
        // Fetched from the host frame's session on every call, so loadFromModel, applyChanges and
        // onShown all act on the ThreadsView the session currently returns; a host that isn't a
        // FrontendFrame makes the cast throw.
        return ((FrontendFrame) getSettingsHost()).getSession2().getThreadsView();
    }

    @Override
    protected String getHelpKey() {
        return settingsKey;
    }

    @Override
    protected void loadFromModel() {
        ThreadsView threadMonitor = getThreadsMonitor();
        runnableBox.setSelected(threadMonitor.isShowRunnable());
        waitingBox.setSelected(threadMonitor.isShowWaiting());
        blockedBox.setSelected(threadMonitor.isShowBlocked());
        netIoBox.setSelected(threadMonitor.isShowNetIo());
        deadBox.setSelected(threadMonitor.isShowDead());
    }

    @Override
    protected boolean applyChanges() {
        ThreadsView threadMonitor = getThreadsMonitor();
        threadMonitor.setShowRunnable(runnableBox.isSelected());
        threadMonitor.setShowWaiting(waitingBox.isSelected());
        threadMonitor.setShowBlocked(blockedBox.isSelected());
        threadMonitor.setShowNetIo(netIoBox.isSelected());
        threadMonitor.setShowDead(deadBox.isSelected());
        // Checkboxes need no validation, so applying always returns true.
        return true;
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        runnableBox = new JCheckBox("Show runnable threads");
        waitingBox = new JCheckBox("Show waiting threads");
        blockedBox = new JCheckBox("Show blocked threads");
        netIoBox = new JCheckBox("Show threads in net I/O");
        deadBox = new JCheckBox("Show dead threads");
    }

    @Override
    protected void layoutContent() {
        super.layoutContent();
        // Set after super.layoutContent, so it replaces any title set there.
        setTitle("Threads Monitor View Settings");
        JPanel targetPanel = getSinglePanel();
        targetPanel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        targetPanel.add(createThreadsPanel(), c);
        // Row 1 is an empty panel with all the vertical weight, which keeps the threads section at
        // the top when the dialog is taller.
        c.gridy = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        targetPanel.add(new JPanel(), c);
    }

    private JPanel createThreadsPanel() {
        JPanel panelToCustomize = createTabPanel("Show Threads");
        panelToCustomize.add(runnableBox);
        panelToCustomize.add(waitingBox);
        panelToCustomize.add(blockedBox);
        panelToCustomize.add(netIoBox);
        panelToCustomize.add(deadBox);
        return panelToCustomize;
    }
}
