/*
 * Records one removed call-tree node with its object paths, removal mode and optional scope, and
 * builds its display label. When the scope is coarser than the node's own naming level, the label
 * uses the call info of the enclosing class or package instead. That call info is looked up by id
 * in the frame's call info store.
 */
package com.zendeno.frontend.removal;

import com.zendeno.frontend.noderemoval.RemovalMode;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.heap.ClassDescriptor2;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.source.aggregation.ScopeKind;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.calltree.node.CallTreeNode;

import java.util.List;

public class RemovalEntry {
    
    private final CallTreeNode node;
    private List<ObjectLocation> paths;
    private final RemovalMode mode;
    private final ScopeKind scope;

    public RemovalEntry(CallTreeNode node, List<ObjectLocation> paths, RemovalMode mode, ScopeKind scope) {
        this.node = node;
        this.paths = paths;
        this.mode = mode;
        this.scope = scope;
    }
    
    public CallTreeNode getNode() {
        return node;
    }
    
    public List<ObjectLocation> getPaths() {
        return paths;
    }

    public RemovalMode getMode() {
        return mode;
    }

    public ScopeKind getScope() {
        return scope;
    }

    // Call info at the granularity of the removal scope, if it differs from the node's own level
    private MethodDescriptor2 resolveTarget() {
        ClassDescriptor2 desc = node.getDescriptor();
        MethodDescriptor2 info = node.getCallInfo();
        AggregationLevel kind = node.getNameFormat();
        // Spring-style naming counts as class level here, so a CLASS scope on such a node needs no
        // adjustment.
        if (kind == AggregationLevel.JEE_SPRING) {
            kind = AggregationLevel.CLASS;
        }
        // The node's own call info is kept for a METHOD scope, for a scope equal to the node's
        // level, or when there is no descriptor; a null lookup result also leaves it unchanged.
        if ((scope != null) && (scope != ScopeKind.METHOD) && (kind != scope.getNameFormat()) && (desc != null)) {
            MethodDescriptor2 aggrInfo = adjustForScope(desc, info, kind);
            if (aggrInfo != null) {
                info = aggrInfo;
            }
        }
        return info;
    }

    private MethodDescriptor2 adjustForScope(ClassDescriptor2 desc, MethodDescriptor2 info, AggregationLevel kind) {
        // Example: a method-level node with PACKAGE scope yields the call info for its
        // descriptor's package id, while a method-level node with any other scope falls through
        // and keeps info.
        if (kind == AggregationLevel.METHOD) {
            switch (scope) {
                case CLASS: return lookupNode(desc.getClassId());
                case PACKAGE: return lookupNode(desc.getPackageId());
            }
        } else if ((kind == AggregationLevel.CLASS) && (scope == ScopeKind.PACKAGE) && (info != null)) {
            // For a class-level node the call info id is a class id, so the class descriptor is
            // fetched first to reach its package id.
            ClassDescriptor2 pkgDesc = node.getView().getClassDescriptors().getDescriptor(info.getId());
            if (pkgDesc != null) {
                return lookupNode(pkgDesc.getPackageId());
            }
        }
        return info;
    }

    private MethodDescriptor2 lookupNode(long id) {
        FrontendFrame mf = (FrontendFrame) node.getView().getFrame();
        return mf.getCallInfoStore().getCallInfo(id);
    }
    
    /**
     * Naming level used for the label: the scope's level when a scope is set, otherwise the node's
     * own.
     */
    private AggregationLevel effectiveScope() {
        return (scope == null) ? node.getNameFormat() : scope.getNameFormat();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (node != null) {
            node.appendLabel(builder, true, resolveTarget(), effectiveScope());
        } else {
            builder.append("null");
        }
        return builder.toString();
    }
}
