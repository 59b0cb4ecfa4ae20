/*
 * Shows monitor history graph settings as a recording tab and a timeline tab, with the session's
 * locks view settings as the settings object. The outer loadFromConfig and saveToConfig do
 * nothing, and the tabs read and apply their own values. The recording tab's changed flag serves
 * as the recording-enabled state: showing the dialog clears it, and isRecordingEnabled and
 * setRecordingEnabled read and write it.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.SettingsTab;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.view.ViewSettingsBase;

import java.awt.BorderLayout;
import java.util.EnumMap;

public class MonitorHistorySettingsView extends NoticeComponent<SessionFrame> {

    public enum HistoryTab {
        RECORDING,
        TIMELINE
    }

    private RecordingSettingsTab recordingTab;
    private TimelineTab timelineTab;

    /**
     * Filled by addTab with one entry per HistoryTab; a repeated key would replace the earlier
     * entry.
     */
    private EnumMap<HistoryTab, SettingsTab> tabsByType
      = new EnumMap<HistoryTab, SettingsTab>(HistoryTab.class);

    public MonitorHistorySettingsView(SessionFrame owner) {
        super(owner);
        setTabbed(true);
        initialize();
    }

    public boolean isRecordingEnabled() {
        return recordingTab.isChanged();
    }

    public void setRecordingEnabled(boolean enabled) {
        recordingTab.setChanged(enabled);
    }

    @Override
    public ViewSettingsBase getSettings() {
        return getOwner2().getSessionConf().getLocksView();
    }

    @Override
    protected void loadFromConfig() {
    }

    @Override
    protected boolean saveToConfig() {
        return true;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        // The recording tab receives this view directly, while the timeline tab, an inner class,
        // reaches the view through its enclosing instance.
        recordingTab = new RecordingSettingsTab(this);
        timelineTab = new TimelineTab();
    }

    @Override
    protected void buildLayout() {
        super.buildLayout();
        setTitle("Monitor History Graph View Settings");
        addTab("Recording", recordingTab, HistoryTab.RECORDING);
        addTab("Time line", timelineTab, HistoryTab.TIMELINE);
    }

    private void addTab(String name, SettingsTab view, HistoryTab tab) {
        addTabPanel(name, view);
        tabsByType.put(tab, view);
    }

    @Override
    public void setVisible(boolean b) {
        if (b) {
            // Cleared each time the dialog becomes visible, so isRecordingEnabled reports only
            // changes made since then.
            recordingTab.setChanged(false);
        }
        super.setVisible(b);
    }

    private class TimelineTab extends SettingsTab {

        private MonitorTimelineSettings timelineSettings;

        private TimelineTab() {
            super(MonitorHistorySettingsView.this);
            createSettings();
            layoutTimeline();
        }

        private void createSettings() {
            if (!FrontendApplication.getInstance().isHeadless()) {
                timelineSettings = new MonitorTimelineSettings(getOwner2());
            }
        }

        private void layoutTimeline() {
            // BorderLayout center lets the timeline settings panel fill the whole tab.
            setLayout(new BorderLayout());
            add(timelineSettings.getMainPanel(), BorderLayout.CENTER);
        }

        @Override
        protected void readSettings() {
            timelineSettings.loadFromConfig();
        }

        @Override
        public boolean applySettings() {
            // The timeline panel's save result is returned, so a false from it fails this tab.
            return timelineSettings.saveToConfig();
        }
    }
}
