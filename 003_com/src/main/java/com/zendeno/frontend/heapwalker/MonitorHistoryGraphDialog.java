/*
 * A settings dialog for the monitor history graph, with a recording tab and a time line tab. Its
 * settings come from the monitor history group of the global preferences. `createComponents`
 * builds both tabs and `setupDialog` inserts them, recording first. Showing the dialog resets
 * recording to off before the superclass makes it visible, and `close` disposes the dialog and
 * then cleans up both tabs.
 */
package com.zendeno.frontend.heapwalker;

import com.welneria.framework.gui.SettingsTab;
import com.zendeno.config.view.SettingsGroup;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.FrontendMessages;

import java.awt.BorderLayout;

public class MonitorHistoryGraphDialog extends SettingsPage<FrontendSession> {

    private RecordingPanel recordingTab;
    private TimeLineTab timeLineTab;

    public MonitorHistoryGraphDialog(FrontendSession session) {
        super(session);
        setResizableDialog(true);
        initDialog();
    }

    /**
     * Recording state lives in the recording tab, and both accessors delegate to it, so they need
     * `createComponents` to have run.
     */
    public boolean isRecording() {
        return recordingTab.isRecording();
    }

    public void setRecording(boolean recording) {
        recordingTab.setRecording(recording);
    }


    @Override
    public SettingsGroup getSettings() {
        return getConfig().getMonitorHistorySettings();
    }

    @Override
    protected void initSettings() {

    }

    @Override
    protected boolean isClosable() {
        return true;
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        recordingTab = new RecordingPanel(this);
        timeLineTab = new TimeLineTab();
    }

    @Override
    protected void setupDialog() {
        super.setupDialog();
        setTitle(FrontendMessages.getMessage("monitor.history.graph.view.settings.title"));
        insertTab(FrontendMessages.getMessage("recording.tab"), recordingTab);
        insertTab(FrontendMessages.getMessage("time.line.tab"), timeLineTab);
    }

    @Override
    public void close() {
        super.close();
        recordingTab.cleanup();
        timeLineTab.cleanup();
    }

    @Override
    public void setVisible(boolean visible) {
        // Recording is switched off before `super.setVisible`, which in `SettingsPage` runs
        // `initSettings` and then shows the dialog.
        if(visible) {
            recordingTab.setRecording(false);
        }
        super.setVisible(visible);
    }

    private class TimeLineTab extends SettingsTab {

        private TimeLinePanel timeLinePanel;

        private TimeLineTab() {
            super(MonitorHistoryGraphDialog.this);
            createControls();
            layoutControls();
        }

        private void createControls() {
            if (!FrontendApplication.getInstance().isHeadless()) {
                timeLinePanel = new TimeLinePanel(getFrontend());
            }
        }

        private void layoutControls() {

            setLayout(new BorderLayout());
            add(timeLinePanel.getContentComponent(), BorderLayout.CENTER);
        }


        @Override
        protected void loadSettings() {
            timeLinePanel.initSettings();
        }

        @Override
        public boolean applySettings() {
            // The tab's apply result is the time line panel's `isClosable` answer.
            return timeLinePanel.isClosable();
        }

        @Override
        public void cleanup() {
            super.cleanup();
            // The time line panel is only built outside headless mode, so cleanup checks for null
            // before closing it.
            if(timeLinePanel !=null) {
                timeLinePanel.close();
            }
        }
    }

}
