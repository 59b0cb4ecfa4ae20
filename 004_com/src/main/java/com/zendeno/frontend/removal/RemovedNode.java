/*
 * Records one removed call tree node with its frame paths, its removal mode and an optional scope,
 * and builds its list label. toString chooses the frame to show through resolveDisplayNode. That
 * method may climb from the node's method frame to its class or package node when the scope is
 * coarser than the node's aggregation level, and the label is then drawn at the scope's level.
 */
package com.zendeno.frontend.removal;

import com.zendeno.frontend.noderemoval.RemovalMode;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.request.ThreadRef;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.FrameRef;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.MainWindow;

import java.util.List;

public class RemovedNode {

    private final CallTreeNode node;
    private List<FrameLocation> paths;
    private final RemovalMode mode;
    private final ThreadRef scope;

    public RemovedNode(CallTreeNode node, List<FrameLocation> paths, RemovalMode mode, ThreadRef scope) {
        this.node = node;
        this.paths = paths;
        this.mode = mode;
        this.scope = scope;
    }

    public CallTreeNode getNode() {
        return node;
    }

    public List<FrameLocation> getPaths() {
        return paths;
    }

    public RemovalMode getMode() {
        return mode;
    }

    public ThreadRef getScope() {
        return scope;
    }

    private FrameRef resolveDisplayNode() {
        ClassRecord classNode = node.getClassDesc();
        FrameRef methodNode = node.getMethodDesc();
        AggregationLevel atype = node.getAggregationLevel();
        // A JEE_SPRING node is treated as a CLASS node for the scope comparison below.
        if (atype == AggregationLevel.JEE_SPRING) {
            atype = AggregationLevel.CLASS;
        }
        // No ancestor lookup happens without a scope, with METHOD scope, when the scope already
        // matches the level, or when the node has no class record. For example, a METHOD node with
        // PACKAGE scope looks up its class's package id.
        if (scope != null && scope != ThreadRef.METHOD && atype != scope.getLevel() && classNode != null) {
            FrameRef newNode = resolveAncestor(classNode, methodNode, atype);
            if (newNode != null) {
                // Resolved to a class or to a package node.
                return newNode;
            }
        }
        return methodNode;
    }

    private FrameRef resolveAncestor(ClassRecord classNode, FrameRef methodNode, AggregationLevel atype) {
        if (atype == AggregationLevel.METHOD) {
            switch (scope) {
                case CLASS:
                    return findNodeById(classNode.getClassId());
                case PACKAGE:
                    return findNodeById(classNode.getPackageId());
            }
        } else if (atype == AggregationLevel.CLASS && scope == ThreadRef.PACKAGE) {
            if (methodNode != null) {
                // At CLASS level the method frame id is the key into the session's class records,
                // and that record's package id gives the package node.
                ClassRecord packageClass = (ClassRecord) node.getView().getSession().getClassDescs().get(methodNode.getId());
                if (packageClass != null) {
                    return findNodeById(packageClass.getPackageId());
                }
            }
        }
        // Combinations not handled above fall back to the method frame.
        return methodNode;
    }

    /**
     * @return the class or package node with the specified id, may be null.
     */
    private FrameRef findNodeById(long id) {
        return ((MainWindow) node.getView().getOwnerWindow()).getMethodDescs().get(id);
    }

    private AggregationLevel getEffectiveType() {
        // Without a scope the label uses the node's own aggregation level.
        if (scope == null) {
            return node.getAggregationLevel();
        } else {
            return scope.getLevel();
        }
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        if (node != null) {
            node.appendLabel(buf, true, resolveDisplayNode(), getEffectiveType());
        } else {
            buf.append("null");
        }
        return buf.toString();
    }

}
