/*
 * Time scale dialog extended by a recording thresholds section placed below the time scale group.
 * Each show reloads the thresholds after the inherited time scale load, and applying stores the
 * time scale first and the thresholds second. The recording-enabled flag exposed here is the
 * section's changed flag, which is cleared whenever the dialog becomes visible.
 */
package com.zendeno.frontend.settings3;

import com.zendeno.core.base.AgentType;
import com.zendeno.frontend.FrontendContext;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class RecordingSettingsPanel extends TimeScalePanel
{
    private RecordingThresholdsPanel recordingSection;

    public RecordingSettingsPanel(FrontendContext frontend)
    {
        super(frontend);
    }

    @Override
    protected void onShow()
    {
        super.onShow();
        recordingSection.loadValues();
    }

    @Override
    protected boolean shouldShow()
    {
        // Short-circuit: when the inherited apply returns false, applyValues is never called, so
        // the thresholds are not written.
        return super.shouldShow() && recordingSection.applyValues();
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();

        recordingSection = new RecordingThresholdsPanel(this);
        recordingSection.setBorder(BorderFactory.createEmptyBorder());
    }

    @Override
    protected void layoutComponents()
    {
        super.layoutComponents();

        JPanel panel = getContentPanel();

        panel.add(recordingSection, "growx");
    }

    public boolean isRecordingEnabled()
    {
        return recordingSection.isChanged();
    }

    public void setRecordingEnabled(boolean recordingEnabled)
    {
        this.recordingSection.setChanged(recordingEnabled);
    }

    @Override
    public void setVisible(boolean visible)
    {
        if (visible)
        {
            // recording thresholds do not apply to JFR snapshots
            recordingSection.setVisible(getFrontend().getTarget().getAgentType() != AgentType.JFR);
            // Cleared on each showing, so isRecordingEnabled reflects only an apply made after
            // this point.
            recordingSection.setChanged(false);
        }
        super.setVisible(visible);
    }
}
