/*
 * Chooses icons for call tree nodes. Placeholder nodes always get the annotation icon, without
 * asking the superclass. Other nodes get the superclass icon. If that icon is the generic default
 * and the node carries data, the data icon is used instead.
 */
package com.zendeno.frontend.calltree2;

import com.zendeno.core.comm.data.MethodMappingProvider;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.FrameRef;
import com.zendeno.frontend.tree.legend.IconProvider;
import com.zendeno.frontend.tree.legend.LegendCellRenderer;
import com.zendeno.frontend.tree.legend.PlaceholderNode;

import javax.swing.Icon;

public class ThreadTreeIconProvider extends IconProvider<CallTreeNode2>
{
    @Override
    public Icon getIcon(ClassRecord clazz, FrameRef method, AggregationLevel nodeAggregationLevel, boolean inStack, boolean publicAPI, short level, CallTreeNode2 callTree, MethodMappingProvider methodMappingProvider)
    {
        if (callTree instanceof PlaceholderNode)
        {
            return LegendCellRenderer.annotationIcon;
        }
        Icon icon = super.getIcon(clazz, method, nodeAggregationLevel, inStack, publicAPI, level, callTree, methodMappingProvider);
        // The check compares identity with defaultIcon, so any specific icon from the superclass
        // is kept even for nodes with data.
        if (icon == defaultIcon && callTree != null && callTree.getData() != null)
        {
            return dataIcon;
        }
        return icon;
    }
}
