package com.zendeno.frontend.liveness2;

import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.liveness.LivenessChooser;

public class JfrAllocationOptionsDialog extends AllocationOptionsDialog
{
    public JfrAllocationOptionsDialog(MainFrame frame)
    {
        super(frame);
    }

    @Override
    protected LivenessChooser createOptionsPanel()
    {
        return new LivenessModeCombo(getFrame());
    }
}
