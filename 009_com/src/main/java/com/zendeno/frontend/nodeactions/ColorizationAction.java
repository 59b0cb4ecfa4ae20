/*
 * Base for flame graph actions that add a colorization marker: performAction asks the subclass for
 * a target name and passes it to the markers' addMarker. Subclasses return either the selected
 * node's class name or a fixed package prefix. The static findNodeName resolves a class name
 * through the frame's call info cache and is shared with the package submenu.
 */
package com.zendeno.frontend.nodeactions;

import com.welneria.framework.gui.nodeaction.NodeActionContext;
import com.welneria.framework.gui.nodeaction.actions.NodeAction;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.heap.ClassDescriptor2;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.flamegraph.FlameGraphMarkers;
import com.zendeno.frontend.flamegraph.FlameNode;

public abstract class ColorizationAction extends NodeAction<FlameNode>
{
    /**
     * Returns null at the first missing link: no selection, no call info for the node id, or a
     * class descriptor that is absent or unresolved. Otherwise it returns the descriptor's class
     * name.
     */
    public static String findNodeName (NodeActionContext.Selection<FlameNode> selection, FlameGraphMarkers markers)
    {
        if (selection == null)
            return null;

        // The core node's id is the key into the call info cache.
        long nodeKey = selection.node.getCoreNode().getId();

        // The cast assumes the markers' view lives in a FrontendFrame, which holds the call info
        // cache.
        FrontendFrame mainFrame = (FrontendFrame) markers.getView().getFrame();
        MethodDescriptor2 callInfo = mainFrame.getCallInfoCache().getCallInfo(nodeKey);
        if (callInfo == null)
            return null;
        ClassDescriptor2 classDescriptor = callInfo.getClassDescriptor();
        if (classDescriptor == null || !classDescriptor.isResolved())
            return null;

        return classDescriptor.getClassName();
    }

    public ColorizationAction (FlameGraphMarkers markers)
    {
        super(markers);
    }

    protected FlameGraphMarkers getContext ()
    {
        return (FlameGraphMarkers) super.getActionContext();
    }

    protected abstract String getTargetName ();

    @Override
    protected void performAction (NodeActionContext.Selection<FlameNode> selection)
    {
        // The selection argument is not read here; the name comes only from getTargetName.
        getContext().addMarker(getTargetName());
    }

    @Override
    protected NodeActionContext getActionContext ()
    {
        // Returns the same markers object that getContext casts, so the framework and the
        // subclasses share one context.
        return getContext();
    }
}
