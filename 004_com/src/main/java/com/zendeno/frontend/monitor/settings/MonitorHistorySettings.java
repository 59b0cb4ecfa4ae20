/*
 * Two-tab dialog for the monitor history view: a ThresholdSettings recording tab and a timeline
 * tab that wraps a MonitorSettingsPage. The dialog itself loads and applies nothing; each tab
 * handles its own settings. The recording tab's changed flag is exposed as isRecording and
 * setRecording and is cleared whenever the dialog is shown. Closing the dialog refreshes both
 * tabs.
 */
package com.zendeno.frontend.monitor.settings;

import com.welneria.framework.gui.SettingsTab;
import com.zendeno.backend.config.ComparisonConfig;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;

import java.awt.BorderLayout;
import java.util.EnumMap;

public class MonitorHistorySettings extends AbstractSettingsDialog<MainWindow>
{
    public enum ViewKind
    {
        RECORDING,
        TIMELINE
    }

    private ThresholdSettings recordingPanel;
    private TimelineTab timelineTab;

    private EnumMap<ViewKind, SettingsTab> tabsByKind = new EnumMap<ViewKind, SettingsTab>(ViewKind.class);

    public MonitorHistorySettings(MainWindow owner)
    {
        super(owner);
        setTabbed(true);
        initDialog();
    }

    public boolean isRecording()
    {
        // Reads the recording tab's changed flag, which setVisible clears each time the dialog is
        // shown.
        return recordingPanel.isChanged();
    }

    public void setRecording(boolean recording)
    {
        recordingPanel.setChanged(recording);
    }

    @Override
    public ComparisonConfig getSettings()
    {
        return getSession().getMonitorHistoryConfig();
    }

    @Override
    protected void updateControls()
    {
    }

    @Override
    protected boolean applyChanges()
    {
        // Always reports success; the tabs write their own settings.
        return true;
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();
        recordingPanel = new ThresholdSettings(this);
        timelineTab = new TimelineTab();
    }

    @Override
    protected void initUi()
    {
        super.initUi();

        setTitle(FrontendMessages.getMessage("monitor.history.graph.view.settings.title"));

        addTab(FrontendMessages.getMessage("recording.tab"), recordingPanel, ViewKind.RECORDING);
        addTab(FrontendMessages.getMessage("time.line.tab"), timelineTab, ViewKind.TIMELINE);
    }

    @Override
    public void close()
    {
        // The base close runs first, then both tabs refresh; for the timeline tab, refreshing also
        // closes its settings page.
        super.close();

        recordingPanel.refresh();
        timelineTab.refresh();
    }

    private void addTab(String title, SettingsTab tab, ViewKind kind)
    {
        addSettingsTab(title, tab);
        tabsByKind.put(kind, tab);
    }

    @Override
    public void setVisible(boolean visible)
    {
        if (visible)
        {
            // The flag is cleared before the base call, so isRecording reports only changes made
            // while the dialog is open this time.
            recordingPanel.setChanged(false);
        }

        super.setVisible(visible);
    }

    private class TimelineTab extends SettingsTab
    {
        private MonitorSettingsPage timelinePanel;

        private TimelineTab()
        {
            super(MonitorHistorySettings.this);
            initPanel();
            buildLayout();
        }

        private void initPanel()
        {
            if (!FrontendApplication.getInstance().isHeadless())
            {
                timelinePanel = new MonitorSettingsPage(getFrontend());
            }
        }

        private void buildLayout()
        {
            setLayout(new BorderLayout());
            add(timelinePanel.getContentPanel(), BorderLayout.CENTER);
        }

        @Override
        protected void load()
        {
            timelinePanel.updateControls();
        }

        @Override
        public boolean apply()
        {
            // Returns whatever the page's applyChanges reports.
            return timelinePanel.applyChanges();
        }

        @Override
        public void refresh()
        {
            super.refresh();

            // Guards the case where no page was created, since initPanel skips creating it when
            // the application is headless.
            if (timelinePanel != null)
            {
                timelinePanel.close();
            }
        }
    }
}
