/*
 * Gives a call-tree times view a legend-item mode. When the selected item is a legend item, nodes
 * are ordered by their legend label names, node loading is skipped, and labels come from the base
 * view. Otherwise every call goes to the base view, except that unrecorded frames get a fixed
 * label. Sorting support is always reported as off.
 */
package com.zendeno.frontend.view.sorted;

import com.zendeno.core.config.aggregation.AggregationLevel;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.heap2.FrameRef;
import com.zendeno.frontend.display.base.legend.LegendItem;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.ThreadTreeModel;
import com.zendeno.frontend.view.common.times.TimesView;

public class SortedProbeTree extends TimesView
{
    public SortedProbeTree(CallTreeNode2 tree, ThreadTreeModel model)
    {
        super(tree, model);
    }

    @Override
    public void appendLabel(StringBuilder builder, boolean selectable, FrameRef methodDesc, AggregationLevel aggregationLevel)
    {
        // An unrecorded frame is shown with the fixed no-CPU-recording label only when no legend
        // item is selected and the frame is not null.
        if (!(getSelectedItem() instanceof LegendItem) && methodDesc != null && methodDesc.isUnrecorded())
            builder.append(withoutCpuRecordingNodeLabel);
        else
            super.appendLabel(builder, selectable, methodDesc, aggregationLevel);
    }

    @Override
    protected boolean isSortingSupported()
    {
        return false;
    }

    public String getSortName()
    {
        return getSelectedItem() instanceof LegendItem ?
            ((LegendItem)getSelectedItem()).getLabel().getName() : null;
    }

    @Override
    protected int compareNodes(CallTreeNode node)
    {
        if (getSelectedItem() instanceof LegendItem) {
            CallTreeNode2 tree = node.getTree();
            // A node whose tree is not a legend item always compares as 1 against the selected
            // legend.
            if (tree instanceof LegendItem) {
                String name1 = ((LegendItem)getSelectedItem()).getLabel().getName();
                String name2 = ((LegendItem)tree).getLabel().getName();
                // A null name compares after a non-null one. A selected null name against a node
                // name returns 1, and a non-null name against a null node name returns -1.
                if (name1 == null)
                    return name2 == null ? 0 : 1;
                else
                    return name2 == null ? -1 : name1.compareTo(name2);
            }
            return 1;
        }
        return super.compareNodes(node);
    }

    @Override
    protected void loadNode()
    {
        // While a legend item is selected, nothing is loaded.
        if (!(getSelectedItem() instanceof LegendItem))
            super.loadNode();
    }
}
