/*
 * View options for hot spot exports that never show thread status and count as instrumented only
 * when the recording mode is INSTRUMENTATION.
 */
package com.zendeno.frontend.j.hotspot;

import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.frontend.views.calltree.view.CallTreeViewOptions;

public class InstrumentationHotSpotModel extends CallTreeViewOptions
{
    private MethodCallRecordingType mode;
    
    public InstrumentationHotSpotModel(boolean compact, MethodCallRecordingType mode)
    {
        super(compact);
        // The mode is stored before initialize() runs, so isInstrumented already sees it if it is
        // called during initialization.
        this.mode = mode;
        initialize();
    }

    protected boolean showsThreadStatus()
    {
        return false;
    }

    protected boolean isInstrumented()
    {
        return mode == MethodCallRecordingType.INSTRUMENTATION;
    }
}
