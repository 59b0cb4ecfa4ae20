/*
 * Thread settings page that maps three check boxes to the owning dialog's session: monitor
 * recording, java.util.concurrent events and system thread display. The concurrent box is enabled
 * only while the monitor box is selected; an action listener on the monitor box, plus explicit
 * calls after layout and reset, keeps the two in step.
 */
package com.zendeno.frontend.profiling;

import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.settings.AbstractOptionPanel;
import com.zendeno.session.Session;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ThreadSettingsPage extends AbstractOptionPanel implements ActionListener {

    private static final String threadKey = "zendeno.sessions.profiling.thread";

    private JCheckBox monitorBox;

    private JCheckBox concurrentBox;

    private JCheckBox systemThreadsBox;

    public ThreadSettingsPage(ProfilingSettingsDialog profilingSettingsDialog) {
        super(profilingSettingsDialog);
        createComponents();
        layoutComponents();
        registerListeners();
    }

    /**
     * Only the monitor box has this listener, so every event just re-evaluates the concurrent box.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        updateConcurrentState();
    }

    /**
     * Each check call sees the old session value because it runs before the matching setter. The
     * concurrent box's selection is stored even while the box is disabled.
     */
    @Override
    protected boolean computeEnabled() {
        Session sessionConfig2 = getSettingsPage().getSession2();

        // the session stores the inverted flag
        boolean recordMonitors = !monitorBox.isSelected();
        checkBooleanChanged(recordMonitors, sessionConfig2.isDisableMonitorContentions());
        sessionConfig2.setDisableMonitorContentions(recordMonitors);
        checkBooleanChanged(concurrentBox.isSelected(), sessionConfig2.isUtilConcurrentHandling());
        sessionConfig2.setUtilConcurrentHandling(concurrentBox.isSelected());

        checkBooleanChanged(systemThreadsBox.isSelected(), sessionConfig2.isShowSystemThreads());
        sessionConfig2.setShowSystemThreads(systemThreadsBox.isSelected());

        return true;
    }

    /**
     * setSelected fires no action event, so updateConcurrentState is called explicitly to match
     * the restored monitor state.
     */
    @Override
    protected void onReset() {
        Session sessionConfig2 = getSettingsPage().getSession2();
        monitorBox.setSelected(!sessionConfig2.isDisableMonitorContentions());
        concurrentBox.setSelected(sessionConfig2.isUtilConcurrentHandling());
        systemThreadsBox.setSelected(sessionConfig2.isShowSystemThreads());
        updateConcurrentState();
    }

    private void createComponents() {
        monitorBox = new JCheckBox("Enable monitor recording");
        concurrentBox = new JCheckBox("Record java.util.concurrent events");
        systemThreadsBox = new JCheckBox("Show system threads");
    }

    private void layoutComponents() {
        setLayout(new MigLayout("insets 0, fillx, wrap"));

        add(createMonitorPanel(), "growx");
        add(createThreadFilterPanel(), "growx");

        // The boxes start unselected, so the concurrent box starts disabled.
        updateConcurrentState();

        FrontendUtil.enableHelp(this, threadKey);
    }

    private void registerListeners() {
        monitorBox.addActionListener(this);
    }

    private JPanel createMonitorPanel() {
        JPanel monitorPanel = SwingUtils.createTitledPanel("Monitors");
        monitorPanel.setLayout(new MigLayout("insets 0, wrap", "[]", "[][]"));

        monitorPanel.add(monitorBox);
        // Indented by checkBoxWidth so it sits under the monitor box as that box's dependent
        // option.
        monitorPanel.add(concurrentBox, "gapleft " + checkBoxWidth);

        return monitorPanel;
    }

    private JPanel createThreadFilterPanel() {
        JPanel threadPanel = SwingUtils.createTitledPanel("Thread Filter");
        threadPanel.setLayout(new MigLayout("insets 0, wrap"));

        threadPanel.add(systemThreadsBox);

        return threadPanel;
    }

    private void updateConcurrentState() {
        final boolean enabled = monitorBox.isSelected();
        concurrentBox.setEnabled(enabled);
    }

}
