/*
 * Shared toggle logic for actions that record data of a ProbeDataView. The constructor stores the
 * owner, then listens to the RecordingControl of the probe view's refresher so that every property
 * change calls updateState, and then initializes. updateState enables the action only when the
 * control is enabled and available. It marks the action as recording according to the subclass's
 * isRecording, and forces it off when the control is unavailable. Toggling is forwarded to the
 * owner's setRecording.
 */
package com.zendeno.frontend.view.probe.data.action;

import com.zendeno.core.dump.DataSet;
import com.zendeno.frontend.view.common.actions.ToggleRecordingAction;
import com.zendeno.frontend.view.probe.control.RecordingControl;
import com.zendeno.frontend.view.probe.data.ProbeDataView;

/**
 * Base class for actions that start/stop the recording of data.
 */
public abstract class RecordActionBase extends ToggleRecordingAction
{
    private ProbeDataView owner;

    public RecordActionBase(ProbeDataView<?, ?> owner)
    {
        super(owner.getFrame());

        // The owner must be set before the listener and initialize, because both reach the control
        // through it.
        this.owner = owner;
        getProbe().addPropertyChangeListener(evt -> updateState());

        initialize();
    }

    @Override
    protected void initialize()
    {
        super.initialize();

        updateState();
    }

    protected abstract boolean isRecording();

    private void updateState()
    {
        RecordingControl probe = getProbe();
        // For example, an enabled but unavailable control gives a disabled action that is also
        // shown as not recording.
        setEnabled(probe.isEnabled() && probe.isAvailable());
        if (!probe.isAvailable())
            setRecordingSelected(false);
        else
            setRecordingSelected(isRecording());
    }

    private RecordingControl getProbe() {
        // The control is looked up anew on each call rather than kept.
        return owner.getProbeView().getRefresher().getRecordingControl();
    }

    @Override
    protected void applyRecording(boolean recording) {
        owner.setRecording(recording);
    }

    @Override
    protected DataSet getRecordingData(boolean recording)
    {
        // these actions provide no data set
        return null;
    }

    protected ProbeDataView getOwner() {
        return owner;
    }
}
