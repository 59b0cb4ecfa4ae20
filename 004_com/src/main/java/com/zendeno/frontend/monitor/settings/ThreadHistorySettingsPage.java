/*
 * Settings dialog for the thread history view that adds monitor tool tips and thread-group names
 * to the background and time-axis options. getBackgroundSettings and getSettings4 both return the
 * session's ThreadHistoryConfig, so every layer edits that one object. The options panel is added
 * as a prefix panel, which places it above the scale-to-fit panel that SettingsPageBase builds.
 */
package com.zendeno.frontend.monitor.settings;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.FormUtils;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.TreeEditSupport;
import com.zendeno.config.view.BackgroundConfig;
import com.zendeno.config.view.MonitorThresholds;
import com.zendeno.config.view.ThreadHistoryConfig;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class ThreadHistorySettingsPage extends BackgroundSettingsPage {
    /**
     * Help topic passed to the link that is appended to the tool-tip help text.
     */
    private static final String helpTopic = "zendeno.threads";
    private JCheckBox tooltipsBox;
    private JCheckBox threadGroupNamesBox;

    public ThreadHistorySettingsPage(MainWindow mainWindow) {
        // initDialog is called here because BackgroundSettingsPage does not call it.
        super(mainWindow);
        initDialog();
    }

    protected ThreadHistoryConfig getThreadHistoryConfig() {
        return getSession().getThreadHistoryViewConfig();
    }

    @Override
    protected void updateControls() {
        super.updateControls();

        ThreadHistoryConfig settings = getThreadHistoryConfig();
        tooltipsBox.setSelected(settings.isMonitorTooltips());
        threadGroupNamesBox.setSelected(settings.isShowThreadGroupNames());
    }

    /**
     * Writes both check boxes before delegating, so the background mode and time-axis options are
     * written afterwards and super's result is returned.
     */
    @Override
    protected boolean applyChanges() {
        ThreadHistoryConfig settings = getThreadHistoryConfig();
        settings.setMonitorTooltips(tooltipsBox.isSelected());
        settings.setShowThreadGroupNames(threadGroupNamesBox.isSelected());

        return super.applyChanges();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        tooltipsBox = new JCheckBox(FrontendMessages.getMessage("monitor.tooltips.checkbox"));
        threadGroupNamesBox = new JCheckBox(FrontendMessages.getMessage("show.thread.group.names.checkbox"));
    }

    @Override
    protected void buildPanel() {
        super.buildPanel();
        // Set after super.buildPanel, so this is the title that stays.
        setTitle(FrontendMessages.getMessage("threads.history.view.settings.title"));
    }

    @Override
    protected void addPrefixPanels(JPanel panel) {
        super.addPrefixPanels(panel);
        panel.add(createTooltipPanel());
    }

    private JPanel createTooltipPanel() {
        JPanel panel = createTitledPanel(FrontendMessages.getMessage("options.title"));
        // The help shows the localized description, then a double line break, then a link to the
        // helpTopic page.
        FormUtils.addCheckBoxWithHelp(tooltipsBox, panel,
                FrontendMessages.getHtml("thread.history.monitor.tooltips",
                        "If you record monitor events, waiting and blocking states that are above the recording threshold " +
                                "show a tool tip with the stack traces when you hover the mouse over them.") +
                        SwingUtils.doubleLineBreak() + TreeEditSupport.createHelpLink(FrontendMessages.getMessage("monitor.event.recording.more"), helpTopic));

        // Added without help, beneath the tool-tip check box in the same titled panel.
        panel.add(threadGroupNamesBox);
        return panel;
    }

    @Override
    protected BackgroundConfig getBackgroundSettings() {
        return getThreadHistoryConfig();
    }

    @Override
    protected MonitorThresholds getSettings4() {
        return getThreadHistoryConfig();
    }
}
