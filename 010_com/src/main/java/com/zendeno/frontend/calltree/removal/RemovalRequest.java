/*
 * Holds one node-removal choice: the node, the affected node references, the removal mode and an
 * optional scope. Its string form describes the node for that scope. When the scope differs from
 * the node's own grouping, this means looking up the class or package target that stands for the
 * node.
 */
package com.zendeno.frontend.calltree.removal;

import com.zendeno.core.analysis.grouping.GroupingMode;
import com.zendeno.core.analysis.grouping.ScopeKind;
import com.zendeno.core.tree.NodeInfo;
import com.zendeno.core.tree.NodeRef;
import com.zendeno.core.tree.TreeTarget;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.ui.tree.CallTreeNode;

import java.util.List;

public class RemovalRequest {
    private final CallTreeNode node;
    private List<NodeRef> items;
    private final RemovalMode mode;
    private final ScopeKind scope;

    public RemovalRequest(CallTreeNode node, List<NodeRef> items, RemovalMode mode, ScopeKind scope) {
        this.node = node;
        this.items = items;
        this.mode = mode;
        this.scope = scope;
    }

    public CallTreeNode getNode() {
        return node;
    }

    public List<NodeRef> getItems() {
        return items;
    }

    public RemovalMode getMode() {
        return mode;
    }

    public ScopeKind getScope() {
        return scope;
    }

    // the target matching the selected scope, falling back to the node's own target
    private TreeTarget resolveTarget() {
        NodeInfo info = node.getInfo();
        TreeTarget target = node.getTarget();

        GroupingMode groupingMode = node.getGroupingMode();
        if (groupingMode == GroupingMode.JEE_SPRING) {
            // JEE_SPRING nodes are resolved as if they were grouped by class.
            groupingMode = GroupingMode.CLASS;
        }

        // Resolution is tried only for a non-null scope other than METHOD that differs from the
        // node's grouping, and only when the node has info; a null lookup result falls back to the
        // node's own target.
        if (scope != null && scope != ScopeKind.METHOD && groupingMode != scope.toGroupingMode() && info != null) {
            TreeTarget resolved = resolveForGrouping(info, target, groupingMode);
            if (resolved != null) {
                return resolved;
            }
        }

        return target;
    }

    private TreeTarget resolveForGrouping(NodeInfo info, TreeTarget target, GroupingMode groupingMode) {
        // With method grouping, class and package scopes map to target ids stored in the node
        // info; any other scope falls through to the node's target.
        if (groupingMode == GroupingMode.METHOD) {
            switch (scope) {
                case CLASS:
                    return findById(info.getClassTargetId());
                case PACKAGE:
                    return findById(info.getPackageTargetId());
            }
        }
        else if (groupingMode == GroupingMode.CLASS && scope == ScopeKind.PACKAGE && target != null) {
            // For a class-grouped node with package scope, the package target id comes from the
            // class target's own index entry; if that entry is missing, the node's target is kept.
            NodeInfo targetInfo = node.getContext().getIndex().find(target.getId());
            if (targetInfo != null) {
                return findById(targetInfo.getPackageTargetId());
            }
        }
        return target;
    }

    private TreeTarget findById(long id) {
        return ((Frontend) node.getContext().getFrontend()).getTargetRegistry().findTarget(id);
    }

    private GroupingMode getGroupingMode() {
        // A null scope keeps the node's grouping; otherwise the description uses the grouping of
        // the scope.
        if (scope == null) {
            return node.getGroupingMode();
        }
        return scope.toGroupingMode();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (node != null) {
            node.appendDescription(builder, true, resolveTarget(), getGroupingMode());
        }
        else {
            builder.append("null");
        }
        return builder.toString();
    }
}
