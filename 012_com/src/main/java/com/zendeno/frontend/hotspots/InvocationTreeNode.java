/*
 * Call-tree node for the invocation view, labelled " inv. " and optionally extended with inherent
 * time taken from the self time.
 */
package com.zendeno.frontend.hotspots;

import com.zendeno.core.model.CallTreeNode.NodeData;
import com.zendeno.frontend.settings.CpuCallTreeSettings;
import com.zendeno.frontend.view.detail.tree.NodeTreeModel;

public class InvocationTreeNode extends AbstractCallTreeNode
{
    public InvocationTreeNode(NodeData nodeData, NodeTreeModel model)
    {
        super(nodeData, model);
    }

    public boolean isSummary()
    {
        CpuCallTreeSettings settings = getSettingsNode();
        // The node is a summary when its self-time share is below the threshold. Percent 10, self
        // time 200 and total 1000 give 10 * 200 / 1000 = 2, so with a threshold of 5 the node is a
        // summary. A zero total skips the division.
        if (settings.isUsePercentageThreshold() && getTotalTime() != 0 && !getNodeData().getOwner().hasEmptyMarker())
            return getPercent() * getSelfTime() / getTotalTime() < settings.getPercentageThreshold();
        return false;
    }

    protected String getInvocationLabel()
    {
        return " inv. ";
    }

    protected void appendDetails(StringBuffer text)
    {
        super.appendDetails(text);
        CpuCallTreeSettings settings = getSettingsNode();
        if (settings.isShowInherentTime())
        {
            text.append("- inh. ");
            appendTimeValue(settings, getSelfTime(), text);
        }
    }

}
