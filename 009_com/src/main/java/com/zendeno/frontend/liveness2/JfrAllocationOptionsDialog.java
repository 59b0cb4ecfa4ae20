/*
 * A variant of the options dialog that uses LivenessModeCombo, built for the frame, as its
 * liveness chooser.
 */
package com.zendeno.frontend.liveness2;

import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.liveness.LivenessChooser;

public class JfrAllocationOptionsDialog extends AllocationOptionsDialog
{
    public JfrAllocationOptionsDialog(FrontendFrame frame)
    {
        super(frame);
    }

    @Override
    protected LivenessChooser createOptionsPanel()
    {
        return new LivenessModeCombo(getFrame());
    }
}
