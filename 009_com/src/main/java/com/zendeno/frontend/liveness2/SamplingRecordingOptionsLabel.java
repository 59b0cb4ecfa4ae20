package com.zendeno.frontend.liveness2;

import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.stacktrace.ViewPanel;

/**
 * Same label, but it opens the JFR variant of the options dialog.
 */
public class SamplingRecordingOptionsLabel extends RecordingOptionsLabel
{
    public SamplingRecordingOptionsLabel(ViewPanel<MainFrame> view)
    {
        super(view);
    }

    @Override
    protected AllocationOptionsDialog createOptionsDialog()
    {
        return new JfrAllocationOptionsDialog((MainFrame) getView().getMainFrame());
    }
}
