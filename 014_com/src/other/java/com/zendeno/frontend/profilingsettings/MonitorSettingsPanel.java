/*
 * Edits three thread-related flags of the page's SessionConfig through check boxes: monitor
 * recording, java.util.concurrent event recording and showing system threads. refresh copies the
 * config into the boxes, and applyChanges writes them back, passing each new and old value to
 * trackChange first. The constructor must create the boxes before findSessionDialog lays them out
 * and before addListeners attaches to them. The monitor box's listener keeps the concurrent box
 * enabled only while monitor recording is selected.
 */
package com.zendeno.frontend.profilingsettings;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.ComponentGroup;
import com.zendeno.settings.SessionConfig;
import com.zendeno.frontend.session.SessionAwarePanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class MonitorSettingsPanel extends SessionAwarePanel implements ActionListener
{
    private static final String HELP_TOPIC_KEY = "zendeno.threads";

    private JCheckBox monitorCheck;
    private JCheckBox concurrentCheck;
    private JCheckBox systemThreadsCheck;

    public MonitorSettingsPanel(ProfilingSettingsDialog dialog)
    {
        super(dialog);
        createCheckBoxes();
        findSessionDialog();
        addListeners();
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        updateEnabledState();
    }

    @Override
    protected boolean applyChanges()
    {
        SessionConfig s = getPage().getSessionConf();

        // The config stores the inverse flag, so a selected monitor box means contentions are not
        // disabled; refresh inverts the same way.
        boolean disableContentions = !monitorCheck.isSelected();
        // trackChange receives the new value before the setter overwrites the old one, so these
        // two calls must stay in this order.
        trackChange(disableContentions, s.isDisableMonitorContentions());
        s.setDisableMonitorContentions(disableContentions);

        trackChange(concurrentCheck.isSelected(), s.isUtilConcurrentHandling());
        s.setUtilConcurrentHandling(concurrentCheck.isSelected());

        trackChange(systemThreadsCheck.isSelected(), s.isShowSystemThreads());
        s.setShowSystemThreads(systemThreadsCheck.isSelected());

        // Always accepts, since none of the three boolean values can be invalid.
        return true;
    }

    @Override
    protected void refresh()
    {
        SessionConfig s = getPage().getSessionConf();
        monitorCheck.setSelected(!s.isDisableMonitorContentions());
        concurrentCheck.setSelected(s.isUtilConcurrentHandling());
        systemThreadsCheck.setSelected(s.isShowSystemThreads());

        // setSelected on a JCheckBox fires no action event, so the enabled state is recomputed
        // here rather than through actionPerformed.
        updateEnabledState();
    }

    private void createCheckBoxes()
    {
        monitorCheck = new JCheckBox("Enable monitor recording");
        concurrentCheck = new JCheckBox("Record java.util.concurrent events");
        systemThreadsCheck = new JCheckBox("Show system threads");
    }

    private void findSessionDialog()
    {
        // Lays out the two titled panels in a single column; wrap puts each on its own row, and
        // growx stretches them across the width.
        setLayout(new MigLayout("insets 0, fillx, wrap"));

        add(createMonitorsPanel(), "growx");
        add(createThreadFilterPanel(), "growx");

        // Freshly created boxes are unselected, so this leaves the concurrent box disabled until
        // refresh loads the config.
        updateEnabledState();
    }

    private void addListeners()
    {
        monitorCheck.addActionListener(this);
    }

    private JPanel createMonitorsPanel()
    {
        JPanel panel = SwingLafUtils.createTitledPanel("Monitors");
        panel.setLayout(new MigLayout("insets 0, wrap", "[]"));
        // split 2 keeps the check box and its hint group in one cell. The concurrent box then
        // falls to the next row, indented by CHECKBOX_WIDTH.
        panel.add(monitorCheck, "split 2");
        panel.add(new ComponentGroup(ComponentGroup.buildHint("monitor recording", HELP_TOPIC_KEY),
                new JComponent[]{monitorCheck}));
        panel.add(concurrentCheck, "gapleft " + CHECKBOX_WIDTH);
        return panel;
    }

    private JPanel createThreadFilterPanel()
    {
        JPanel panel = SwingLafUtils.createTitledPanel("Thread Filter");
        panel.setLayout(new MigLayout("insets 0, wrap"));
        panel.add(systemThreadsCheck, "split 2");
        panel.add(new ComponentGroup("By default, ZendeNo does not show system threads where no user code " +
                "can ever run. If you would like to see all threads, select this option.",
                new JComponent[]{systemThreadsCheck}));
        return panel;
    }

    private void updateEnabledState()
    {
        // Only the enabled state follows the monitor box; the concurrent box keeps its selection
        // while disabled, and applyChanges still writes that selection.
        boolean monitorsEnabled = monitorCheck.isSelected();
        concurrentCheck.setEnabled(monitorsEnabled);
    }
}
