/*
 * Analysis tree node that wraps either a probe record or an ordinary call node. When it wraps a
 * ProbeTreeNode, the name and event count come from the probe, sorting goes through
 * SortableProbeNode.compareProbes, and no children are prepared. Otherwise the base behavior
 * applies, except that synthetic methods are labelled with the plain node name.
 */
package com.zendeno.frontend.hotspot.nested;

import com.zendeno.core.comm.requests.RequestOptions;
import com.zendeno.core.data.MethodRef;
import com.zendeno.core.data.NodeData;
import com.zendeno.frontend.tree.node.ProbeTreeNode;
import com.zendeno.frontend.views.analysis.tree.AnalysisTreeNode;
import com.zendeno.frontend.views.common.tree.CallTreeNode;
import com.zendeno.frontend.calltree.MethodTreeModel;

public class ProbeNode extends AnalysisTreeNode
{
    public ProbeNode(NodeData originalNode, MethodTreeModel treeModel) {
        super(originalNode, treeModel);
    }

    public void appendLabel(StringBuilder sb, boolean showArguments,
                  MethodRef originalMethod, RequestOptions data) {
        // For a non-probe node with a synthetic method, the label is only the node name instead of
        // the full base label.
        if (isProbe() || originalMethod == null || !originalMethod.isSynthetic()) {
            super.appendLabel(sb, showArguments, originalMethod, data);
        } else {
            sb.append(this.name);
        }
    }

    public String getTooltip()
    {
        // Same rule as the label, but checked against this node's own methodRef.
        if (isProbe() || methodRef == null || !methodRef.isSynthetic())
        {
            return super.getTooltip();
        } else {
            return getMethodDisplay();
        }
    }

    public boolean isProbe()
    {
        return getNodeData() instanceof ProbeTreeNode;
    }

    public String getProbeName()
    {
        if (isProbe())
        {
            ProbeTreeNode sourceNode = (ProbeTreeNode) getNodeData();
            return sourceNode.getProbe().getName();
        } else
        {
            return null;
        }
    }

    public int getEventCount() {
        if (isProbe())
        {
            ProbeTreeNode sourceNode = (ProbeTreeNode) getNodeData();
            // Probe nodes report the event count of their source instead of the base count.
            return sourceNode.getSource().getEventCount();
        }
        return super.getEventCount();
    }

    protected int compareNode(CallTreeNode nestedNode)
    {
        if (isProbe())
        {
            return SortableProbeNode.compareProbes(this, nestedNode);
        } else {
            return super.compareNode(nestedNode);
        }
    }

    protected void prepareChildren() {
        // Probe nodes skip the base child preparation.
        if (!isProbe())
        {
            super.prepareChildren();
        }
    }

    public String getText()
    {
        return buildText();
    }
}
