/*
 * Settings page for the threads history view that adds an Options section with two checkboxes to
 * the controls of AbstractTimeSettings. The checkboxes and the time-based settings are stored on
 * the one ThreadsHistoryViewSettings object from getHistorySettings(), which createTimeAxisPanel()
 * and getSessionSettings() also return. Loading fills the inherited controls first. Saving writes
 * the two checkboxes before the inherited save and returns that save's result.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.ComponentGroup;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.view.BackgroundViewSettings;
import com.zendeno.settings.view.ThreadsHistoryViewSettings;
import com.zendeno.view.TimeBasedViewSettings;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class ThreadsHistorySettings extends AbstractTimeSettings {

    /**
     * Help key passed to ComponentGroup.createHelpLink for the monitor event recording link in the
     * tooltip checkbox's description.
     */
    private static final String THREAD_HELP_KEY = "zendeno.threads";

    private JCheckBox lockTooltipsBox;
    private JCheckBox groupNamesBox;

    public ThreadsHistorySettings(SessionFrame parent) {
        super(parent);
        init();
    }

    protected ThreadsHistoryViewSettings getHistorySettings() {
        // The session object comes from getClassLoadingView(), and every hook of this page uses
        // it.
        return getFrame().getSessionConf().getClassLoadingView();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadFromConfig() {
        super.loadFromConfig();
        ThreadsHistoryViewSettings config = getHistorySettings();

        lockTooltipsBox.setSelected(config.isMonitorToolTips());

        groupNamesBox.setSelected(config.isShowGroupNames());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean saveToConfig() {
        ThreadsHistoryViewSettings config = getHistorySettings();

        config.setMonitorToolTips(lockTooltipsBox.isSelected());

        config.setShowGroupNames(groupNamesBox.isSelected());

        return super.saveToConfig();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void createButtons() {
        super.createButtons();

        lockTooltipsBox = new JCheckBox("Show tool tips with stack traces from the locking history graph");
        groupNamesBox = new JCheckBox("Show thread group names in brackets");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void buildLayout() {
        super.buildLayout();
        setTitle("Threads History View Settings");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void addLeadingControls(JPanel mainPanel) {
        super.addLeadingControls(mainPanel);
        // The Options section follows whatever the inherited leading controls add.
        mainPanel.add(buildOptionsPanel());
    }

    private JPanel buildOptionsPanel() {
        JPanel panel = createVerticalPanel("Options");

        // The description is HTML, ending with a paragraph that holds the help link.
        ComponentFactory.addAlignedRow(lockTooltipsBox, panel,
            "If you record monitor events, waiting and blocking states that are above the recording threshold show " +
                "a tool tip with the stack traces when you hover the mouse over them." +
                "<p>" + ComponentGroup.createHelpLink("monitor event recording", THREAD_HELP_KEY) + "</p>");

        panel.add(groupNamesBox);

        return panel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BackgroundViewSettings createTimeAxisPanel() {
        return getHistorySettings();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected TimeBasedViewSettings getSessionSettings() {
        return getHistorySettings();
    }
}
