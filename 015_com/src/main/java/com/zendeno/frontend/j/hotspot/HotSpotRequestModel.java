/*
 * Export model for hot spot views whose options depend on the probe mode read from the profiling
 * settings of the node's frontend context. That mode is appended to the export key and passed into
 * the instrumentation hot spot options. Exports taken under different recording modes therefore
 * get distinct keys and matching options.
 */
package com.zendeno.frontend.j.hotspot;

import com.zendeno.core.protocol.CommandType;
import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.ui.view.ViewOptions;
import com.zendeno.frontend.calltree.tracking.ThreadTreeNode;
import com.zendeno.frontend.views.calltree.tracking.TreeViewOptions;
import com.zendeno.frontend.views.calltree.view.ViewExportModel;
import com.zendeno.settings.option.TimeDisplayUnit;

public class HotSpotRequestModel extends ViewExportModel
{
    public HotSpotRequestModel(ThreadTreeNode threadTreeNode, CommandType commandType, TimeDisplayUnit timeDisplayUnit)
    {
        super(threadTreeNode, commandType, timeDisplayUnit);
    }

    protected void appendKey(StringBuilder builder)
    {
        super.appendKey(builder);
        builder.append(getExportData());
    }

    public TreeViewOptions createTreeViewOptions()
    {
        return new InstrumentationHotSpotModel(isCompact(), getExportData());
    }

    private MethodCallRecordingType getExportData()
    {
        // The cast assumes the view's context is a frontend context; any other context type throws
        // ClassCastException.
        return ((FrontendContext)getNode().getView().getContext()).getProfilingSettings().getProbeMode();
    }

    public ViewOptions createViewOptions()
    {
        return createTreeViewOptions();
    }
    
}
