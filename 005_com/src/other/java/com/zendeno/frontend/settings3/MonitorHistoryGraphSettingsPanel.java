/*
 * Tabbed dialog for the monitor history graph, with a recording thresholds tab and a time line
 * tab. The dialog's own onShow does nothing and its shouldShow always accepts, because loading and
 * applying live in each tab's loadValues and applyValues. The time line tab delegates both to an
 * embedded MonitorSettingsPanel whose content panel it displays. close cleans up both tabs after
 * the inherited close, and becoming visible clears the recording changed flag that
 * isRecordingEnabled reports.
 */
package com.zendeno.frontend.settings3;

import com.welneria.framework.gui.EditorComponent;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.view.settings.ViewSettings;

import java.awt.BorderLayout;

public class MonitorHistoryGraphSettingsPanel extends ViewSettingsDialog<FrontendContext>
{
    private RecordingThresholdsPanel recordingPanel;
    private TimeLineTab timeLinePanel;

    public MonitorHistoryGraphSettingsPanel(FrontendContext frontend)
    {
        super(frontend);
        setTabbed(true);
        initDialog();
    }

    public boolean isRecordingEnabled()
    {
        return recordingPanel.isChanged();
    }

    public void setRecordingEnabled(boolean recordingEnabled)
    {
        this.recordingPanel.setChanged(recordingEnabled);
    }

    @Override
    public ViewSettings getSettings()
    {
        return getSession().getMonitorsSettings();
    }

    @Override
    protected void onShow()
    {
    }

    @Override
    protected boolean shouldShow()
    {
        return true;
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();

        recordingPanel = new RecordingThresholdsPanel(this);
        timeLinePanel = new TimeLineTab();
    }

    @Override
    protected void layoutComponents()
    {
        super.layoutComponents();

        setTitle(FrontendMessages.getMessage("monitor.history.graph.view.settings.title"));

        addTab(FrontendMessages.getMessage("recording.tab"), recordingPanel);
        addTab(FrontendMessages.getMessage("time.line.tab"), timeLinePanel);
    }


    @Override
    public void close()
    {
        super.close();
        recordingPanel.cleanUp();
        timeLinePanel.cleanUp();
    }

    @Override
    public void setVisible(boolean visible)
    {
        if (visible)
        {
            // Cleared before showing, so isRecordingEnabled reports only a change made by an apply
            // during this showing.
            recordingPanel.setChanged(false);
        }
        super.setVisible(visible);
    }

    /**
     * Inner class so it can reach the outer dialog's frontend. Only the embedded dialog's content
     * panel is placed in this tab, and loading and applying call that dialog's onShow and
     * shouldShow directly.
     */
    private class TimeLineTab extends EditorComponent
    {
        private MonitorSettingsPanel settingsPanel;
        private TimeLineTab()
        {
            super(MonitorHistoryGraphSettingsPanel.this);
            createSettingsPanel();
            layoutPanel();
        }

        private void createSettingsPanel()
        {
            if (!FrontendApplication.getInstance().isSilent())
            {
                settingsPanel = new MonitorSettingsPanel(MonitorHistoryGraphSettingsPanel.this.getFrontend());
            }
        }

        private void layoutPanel()
        {
            setLayout(new BorderLayout());
            add(settingsPanel.getContentPanel(), BorderLayout.CENTER);
        }

        @Override
        protected void loadValues() {
            settingsPanel.onShow();
        }

        @Override
        public boolean applyValues() {
            return settingsPanel.shouldShow();
        }

        @Override
        public void cleanUp()
        {
            // The embedded dialog is closed after the tab's own cleanup, and only when it was
            // created.
            super.cleanUp();
            if (settingsPanel != null) {
                settingsPanel.close();
            }
        }
    }
}
