/*
 * Chooses the tree icon for a call-tree node on top of the generic node icon lookup: a probe node
 * gets the annotation icon without consulting the parent lookup, and a node the parent maps to the
 * execution-site icon is switched to the combined call-and-execution-site icon when it carries
 * aggregate data.
 */
package com.zendeno.frontend.calltree2;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.snapshot.SnapshotView;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.calltree.legend.AbstractLegendRenderer;
import com.zendeno.frontend.calltree.legend.NodeIcons;
import com.zendeno.frontend.calltree.legend.ProbeNode;

import javax.swing.Icon;

/**
 * Return icon based on node type, method type etc.
 */
public class ThreadTreeIconRenderer extends NodeIcons<CallTreeNode2> {
    @Override
    public Icon getIcon(ClassInfo info, MethodDescriptor2 method, AggregationLevel level, boolean isExpanded,
                        boolean isUnresolved, short nodeType, CallTreeNode2 node, SnapshotView snapshotView) {
        if (node instanceof ProbeNode) {
            return AbstractLegendRenderer.ANNOTATION_ICON;
        }

        Icon icon = super.getIcon(info, method, level, isExpanded, isUnresolved, nodeType, node, snapshotView);
        // The switch needs a non-null node with a non-null aggregate; in every other case the
        // parent's choice is returned unchanged.
        if (icon == executionSiteIcon && node != null && node.getAggregate() != null) {
            icon = callAndExecutionSiteIcon;
        }
        return icon;
    }
}
