/*
 * Editor tab that edits the blocking and waiting recording thresholds of the frontend's session
 * configuration through an embedded ThresholdSettingsPanel. loadValues copies both thresholds into
 * the spinners and clears the changed flag. applyValues writes them back and sets the flag when
 * either one differs from the stored value. Callers read that flag through isChanged to learn
 * whether the last apply altered anything.
 */
package com.zendeno.frontend.settings3;

import com.welneria.framework.gui.EditorComponent;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.settings.SessionConfig;

public class RecordingThresholdsPanel extends EditorComponent
{
    private ThresholdSettingsPanel thresholdsPanel;
    /**
     * The parent dialog's frontend, kept so each load and apply can fetch the current session
     * configuration.
     */
    private FrontendContext monitorView;
    // set by applyValues when a threshold differs from the session configuration
    private boolean changed;

    public RecordingThresholdsPanel(ViewSettingsDialog<FrontendContext> parentDialog)
    {
        super(parentDialog);
        this.monitorView = parentDialog.getFrontend();
        createThresholdsPanel();
        addThresholdsPanel();
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public boolean isChanged() {
        return changed;
    }

    @Override
    protected void loadValues()
    {
        setChanged(false);
        SessionConfig sessionConf = monitorView.getSessionConf();
        thresholdsPanel.setBlockingThreshold(sessionConf.getBlockingThreshold());
        thresholdsPanel.setWaitingThreshold(sessionConf.getWaitingThreshold());
    }

    @Override
    public boolean applyValues()
    {
        SessionConfig sessionConf = monitorView.getSessionConf();

        final int blockingThreshold = thresholdsPanel.getBlockingThreshold();
        final int waitingThreshold = thresholdsPanel.getWaitingThreshold();

        // Computed before the setters overwrite the stored values. For example, stored 100 and
        // 100000 with entered 200 and 100000 gives true, while entering the stored numbers again
        // gives false.
        changed = sessionConf.getBlockingThreshold() != blockingThreshold || sessionConf.getWaitingThreshold() != waitingThreshold;
        sessionConf.setBlockingThreshold(blockingThreshold);
        sessionConf.setWaitingThreshold(waitingThreshold);

        // Always accepts, since the spinners only hold integers.
        return true;
    }

    private void createThresholdsPanel()
    {
        thresholdsPanel = new ThresholdSettingsPanel(null);
        SwingUtils.setTitledBorder(thresholdsPanel, FrontendMessages
                .getMessage("recording.thresholds.title"));
    }

    private void addThresholdsPanel()
    {
        this.add(thresholdsPanel, "growx");
    }
}
