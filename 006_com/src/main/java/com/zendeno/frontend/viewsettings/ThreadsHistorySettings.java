/*
 * Settings dialog for the threads history view that adds two display options to the background
 * time-axis dialog. The session's MethodsView serves as timeline, time-axis and options model at
 * once, because getTimelineSettings, getSettings and getThreadsHistory all return it. Loading runs
 * the base classes first and then fills the two checkboxes, while applying writes the checkboxes
 * first and then delegates; the base chain shown always returns true.
 */
package com.zendeno.frontend.viewsettings;

import com.zendeno.session.view.MethodsView;
import com.zendeno.session.view.TimeAxisView;
import com.zendeno.session.view.TimelineView;
import com.zendeno.frontend.FrontendFrame;

import java.awt.GridBagConstraints;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class ThreadsHistorySettings extends AbstractBackgroundTimeAxisSettings {

    private static final String settingsKey = "zendeno.views.threads.history.settings";

    private JCheckBox tooltipsBox;
    private JCheckBox threadGroupBox;

    public ThreadsHistorySettings(FrontendFrame frontend) {
        super(frontend);
        // Called after super, so the dialog is built once this subclass is fully constructed.
        buildDialog();
    }

    protected MethodsView getThreadsHistory() {
        return ((FrontendFrame) getSettingsHost()).getSession2().getMethodsView();
    }

    @Override
    protected String getHelpKey() {
        return settingsKey;
    }

    @Override
    protected void loadFromModel() {
        super.loadFromModel();
        MethodsView threadsHistory = getThreadsHistory();
        tooltipsBox.setSelected(threadsHistory.isShowTooltips());
        threadGroupBox.setSelected(threadsHistory.isShowThreadGroup());
    }

    @Override
    protected boolean applyChanges() {
        MethodsView threadsHistory = getThreadsHistory();
        threadsHistory.setShowTooltips(tooltipsBox.isSelected());
        threadsHistory.setShowThreadGroup(threadGroupBox.isSelected());
        return super.applyChanges();
    }

    @Override
    protected void createButtons() {
        // The base components are created first, and the checkboxes must exist before
        // loadFromModel reads them.
        super.createButtons();
        tooltipsBox = new JCheckBox("Show tool tips with stack traces from the locking history graph");
        threadGroupBox = new JCheckBox("Show thread group names in brackets");
    }

    @Override
    protected void layoutContent() {
        super.layoutContent();
        setTitle("Threads History View Settings");
    }

    @Override
    protected void addLeadingRows(JPanel targetPanel, GridBagConstraints c) {
        super.addLeadingRows(targetPanel, c);
        targetPanel.add(createOptionsPanel(), c);
        c.gridy++;
    }

    private JPanel createOptionsPanel() {
        JPanel optionsPanel = createBoxPanel("Options", BoxLayout.Y_AXIS);
        optionsPanel.add(tooltipsBox);
        optionsPanel.add(threadGroupBox);
        return optionsPanel;
    }

    @Override
    protected TimelineView getTimelineSettings() {
        return getThreadsHistory();
    }

    @Override
    protected TimeAxisView getSettings() {
        return getThreadsHistory();
    }
}
