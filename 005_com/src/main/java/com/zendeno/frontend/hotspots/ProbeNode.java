/*
 * Hot-spot backtrace node that stands either for a probe, when its tree node is a ProbeTreeNode,
 * or for an ordinary method frame. Probe-backed nodes skip frame resolution, are ordered by probe
 * name and keep the base labelling. Unresolved method frames fall back to the stored label text.
 */
package com.zendeno.frontend.hotspots;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.ui.display.calltree.ProbeTreeNode;
import com.zendeno.frontend.view.base.calltree.CallTreeNode;
import com.zendeno.frontend.calltree2.ThreadTreeModel;
import com.zendeno.frontend.view.base.hotspots.HotSpotBacktraceModel;

public class ProbeNode extends HotSpotBacktraceModel
{
    public ProbeNode(CallTreeNode2 tree, ThreadTreeModel root)
    {
        super(tree, root);
    }

    @Override
    public void appendLabel(StringBuilder builder, boolean useClassFilter, MethodDescriptor2 descriptor, AggregationLevel level)
    {
        // The base label is used for probe nodes, for a missing descriptor and for resolved
        // methods. Only an unresolved descriptor on a non-probe node writes the plain label
        // instead.
        if (isProbeBacked() || descriptor == null || !descriptor.isUnresolved())
            super.appendLabel(builder, useClassFilter, descriptor, level);
        else
            builder.append(label);
    }

    public boolean isProbeBacked()
    {
        return getTree() instanceof ProbeTreeNode;
    }

    @Override
    protected boolean isRemote()
    {
        return false;
    }

    public String getProbeName()
    {
        if (isProbeBacked())
            return ((ProbeTreeNode) getTree()).getProbe().getName();
        return null;
    }

    @Override
    protected int compareFrames(CallTreeNode other)
    {
        // Probe-backed nodes sort by probe name, with null names after all named ones. They also
        // sort after any node that is not probe-backed, since comparing with such a node always
        // returns 1.
        if (isProbeBacked())
        {
            CallTreeNode2 tree = other.getTree();
            if (tree instanceof ProbeTreeNode)
            {
                String thisName = ((ProbeTreeNode) getTree()).getProbe().getName();
                String otherName = ((ProbeTreeNode) tree).getProbe().getName();
                if (thisName == null)
                {
                    if (otherName == null)
                        return 0;
                    else
                        return 1;
                }
                else if (otherName == null)
                    return -1;
                else
                    return thisName.compareTo(otherName);
            }
            else
                return 1;
        }
        else
            return super.compareFrames(other);
    }

    @Override
    protected void resolveFrame()
    {
        // Probe-backed nodes have no method frame to resolve.
        if (isProbeBacked())
        {
            return;
        }
        super.resolveFrame();
    }

    @Override
    public String getLabel()
    {
        return buildLabel();
    }
}
