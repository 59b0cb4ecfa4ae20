/*
 * The rate label variant that opens the JFR options dialog, with its LivenessModeCombo chooser.
 */
package com.zendeno.frontend.liveness2;

import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.stacktrace.ViewPanel;

public class SamplingRecordingOptionsLabel extends RecordingOptionsLabel
{
    public SamplingRecordingOptionsLabel(ViewPanel<FrontendFrame> view)
    {
        super(view);
    }

    @Override
    protected AllocationOptionsDialog createOptionsDialog()
    {
        return new JfrAllocationOptionsDialog((FrontendFrame) getView().getMainFrame());
    }
}
