/*
 * Display tree node with the same probe-or-method behavior as ProbeNode, except that it is never
 * mergeable. It also holds compareProbes, the probe ordering rule that ProbeNode uses too. Probe
 * nodes take their name and event count from the wrapped ProbeTreeNode and prepare no children.
 */
package com.zendeno.frontend.hotspot.nested;

import com.zendeno.core.comm.requests.RequestOptions;
import com.zendeno.core.data.MethodRef;
import com.zendeno.core.data.NodeData;
import com.zendeno.frontend.tree.node.ProbeTreeNode;
import com.zendeno.frontend.views.common.nodes.DisplayTreeNode;
import com.zendeno.frontend.views.common.tree.CallTreeNode;
import com.zendeno.frontend.calltree.MethodTreeModel;

public class SortableProbeNode extends DisplayTreeNode {
    public SortableProbeNode(NodeData originalNode, MethodTreeModel treeModel) {
        super(originalNode, treeModel);
    }

    public void appendLabel(StringBuilder sb, boolean showArguments,
                  MethodRef originalMethod, RequestOptions data) {
        // Synthetic methods on non-probe nodes show only the raw node name.
        if (isProbe() || originalMethod == null || !originalMethod.isSynthetic()) {
            super.appendLabel(sb, showArguments, originalMethod, data);
        } else {
            sb.append(this.name);
        }
    }

    public String getTooltip()
    {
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

    /**
     * Reports every node of this type as not mergeable.
     */
    protected boolean isMergeable() {
        return false;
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
            // Uses the wrapped probe source's event count instead of the base count.
            return sourceNode.getSource().getEventCount();
        }
        return super.getEventCount();
    }

    protected int compareNode(CallTreeNode nestedNode)
    {
        if (isProbe())
        {
            return compareProbes(this, nestedNode);
        } else {
            return super.compareNode(nestedNode);
        }
    }

    /**
     * Orders probe nodes by probe name, with null names last. node must wrap a ProbeTreeNode, or
     * the cast throws. Examples: "alpha" against "beta" is negative, "alpha" against null is -1,
     * and null against null is 0.
     */
    public static int compareProbes(CallTreeNode node, CallTreeNode nestedNode) {
        NodeData nestedRecord = nestedNode.getNodeData();
        if  (nestedRecord instanceof ProbeTreeNode) {
            String probeName = ((ProbeTreeNode)node.getNodeData()).getProbe().getName();
            String nestedProbeName = ((ProbeTreeNode)nestedRecord).getProbe().getName();
            if (probeName == null) {
                if (nestedProbeName == null) {
                    return 0;
                } else
                {
                    return 1;
                }
            } else
            {
                if (nestedProbeName == null)
                {
                    return -1;
                } else
                {
                    return probeName.compareTo(nestedProbeName);
                }
            }
        } else {
            // Any non-probe other node gives 1, so the probe sorts after it whatever the names.
            return 1;
        }
    }

    protected void prepareChildren() {
        // Probe nodes never run the base child preparation.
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
