package com.zendeno.frontend.j.hotspot;

import com.zendeno.core.request.ProbeMode;
import com.zendeno.frontend.views.calltree.view.CallTreeViewOptions;

public class InstrumentationHotSpotModel extends CallTreeViewOptions
{
    private ProbeMode mode;
    
    public InstrumentationHotSpotModel(boolean compact, ProbeMode mode)
    {
        super(compact);
        this.mode = mode;
        // Called after the mode is set, since isInstrumented reads it during initialization.
        initialize();
    }

    protected boolean showsThreadStatus()
    {
        // Hot spot exports never show thread status.
        return false;
    }

    protected boolean isInstrumented()
    {
        return mode == ProbeMode.INSTRUMENTATION;
    }
}
