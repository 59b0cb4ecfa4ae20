/*
 * Display node for the probe hot spot tree. A node that does not wrap a ProbeNode and whose method
 * info reports CPU as unavailable gets a fixed label. Expansion is never propagated, and only
 * nodes wrapping a ProbeNode expose a hot spot name.
 */
package com.zendeno.frontend.probehotspot;

import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.frontend.calltree.ProbeNode;
import com.zendeno.frontend.views.base.calltree.CallTreeDisplayNode;
import com.zendeno.frontend.calltree2.CallTreeModel;

public class HotSpotTreeNode extends CallTreeDisplayNode {

    public HotSpotTreeNode(CallTreeNode node, CallTreeModel model) {
        super(node, model);
    }

    @Override
    protected void appendLabel(StringBuilder b, boolean html) {
        if(!(getCallNode() instanceof ProbeNode) && methodInfo != null) {
            if(methodInfo.isCpuUnavailable()) {
                b.append("without CPU recording");
                return;
            }
        }
        super.appendLabel(b, html);
    }

    @Override
    protected boolean propagateExpansion() {
        return false;
    }

    public String getHotSpotName() {
        // Null for any node not wrapping a ProbeNode; createTrackingInfo skips such rows.
        return getCallNode() instanceof ProbeNode? ((ProbeNode)getCallNode()).getProbe().getName(): null;
    }

}
