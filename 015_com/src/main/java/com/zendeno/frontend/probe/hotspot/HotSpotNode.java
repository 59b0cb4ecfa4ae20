/*
 * Tree node for the hot spot view that treats top-level probe entries, whose call tree is a
 * ProbeNode, differently from ordinary call-tree nodes. Probe entries sort by probe name and skip
 * the inherited loading-state update. Other nodes whose method has no CPU data get a short note
 * instead of the inherited details. Everything else falls back to TreeNodeBase.
 */
package com.zendeno.frontend.probe.hotspot;

import com.zendeno.core.request.ProfileScope;
import com.zendeno.core.model.CallTree;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.ui.view.tree.ProbeNode;
import com.zendeno.frontend.calltree.tracking.ThreadTreeModel;
import com.zendeno.frontend.calltree.tracking.ThreadTreeNode;
import com.zendeno.frontend.views.common.treeview.TreeNodeBase;

public class HotSpotNode extends TreeNodeBase {

    public HotSpotNode(CallTree tree, ThreadTreeModel model) {
        super(tree, model);
    }
    
    @Override
    public void appendDetails(StringBuilder builder, boolean htmlFormat,
            MethodDescriptor2 mw, ProfileScope entryOrExitSites) {
        // Only non-probe nodes with a method descriptor flagged as lacking CPU data get the fixed
        // text; htmlFormat and entryOrExitSites are then not used.
        if (!(getCallTree() instanceof ProbeNode) && mw != null && mw.hasNoCpuData()) {
            builder.append("without CPU recording");
        }
        else {
            super.appendDetails(builder, htmlFormat, mw, entryOrExitSites);
        }
    }

    @Override
    protected boolean isSimplified() {
        return false;
    }

    /**
     * Returns the probe's name for a probe entry, or null for any other node.
     */
    public String getHotSpotName() {
        if (getCallTree() instanceof ProbeNode) {
            ProbeNode probeNode = (ProbeNode) getCallTree();
            return probeNode.getProbeInfo().getName();
        }
        return null;
    }
    
    @Override
    protected int compareNodes(ThreadTreeNode other) {
        if (getCallTree() instanceof ProbeNode) {
            CallTree otherTree = other.getCallTree();
            if (otherTree instanceof ProbeNode) {
                String name = ((ProbeNode)getCallTree()).getProbeInfo().getName();
                String otherName = ((ProbeNode)otherTree).getProbeInfo().getName();
                // Probe entries sort by name with null names last: "b" against null gives -1, and
                // null against null gives 0. A probe entry compared with a non-probe node always
                // returns 1.
                if (name == null) {
                    if (otherName == null) {
                        return 0;
                    }
                    else {
                        return 1;
                    }
                }
                else {
                    if (otherName == null) {
                        return -1;
                    }                    
                }
                return name.compareTo(otherName);
            }
            return 1;
        }
        return super.compareNodes(other);
    }
    
    @Override
    protected void updateLoadingState() {
        // Probe entries skip the inherited loading-state update; other nodes keep it.
        if (!(getCallTree() instanceof ProbeNode)) {
            super.updateLoadingState();
        }        
    }

}
