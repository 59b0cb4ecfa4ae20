/*
 * Cell renderer for the events comparison tree. It shows a ComparisonNodeIcon for
 * ComparisonTreeNode rows and falls back to the inherited icon for every other node.
 */
package com.zendeno.frontend.comparison.views;

import com.zendeno.frontend.comparison.tree.ComparisonCellRenderer;
import com.zendeno.frontend.calltree.legend.CostItem;

import javax.swing.Icon;

public class ComparisonNodeCellRenderer extends ComparisonCellRenderer
{

    /**
     * A single icon instance serves every row and is pointed at each node just before it is
     * returned.
     */
    private ComparisonNodeIcon icon;

    public ComparisonNodeCellRenderer(EventsComparisonView view)
    {
        super(view);
        icon = new ComparisonNodeIcon(view);
    }

    @Override
    protected Icon getNodeIcon(CostItem node)
    {
        if (node instanceof ComparisonTreeNode)
        {
            icon.setNode((ComparisonTreeNode) node);
            return icon;
        }
        else
        {
            return super.getNodeIcon(node);
        }
    }
}
