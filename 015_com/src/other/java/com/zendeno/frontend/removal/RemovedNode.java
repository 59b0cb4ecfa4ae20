/*
 * Pairs a removed tree node with its removal mode, optional node kind and id/line records, and
 * builds its text for the removed nodes list. The text names the element the removal applies to:
 * for a class or package kind it looks up the enclosing class or package description from the
 * node's method info. When no lookup is possible, it falls back to the node's own description.
 */
package com.zendeno.frontend.removal;

import com.zendeno.core.request.NodeKind;
import com.zendeno.core.request.ProfileScope;
import com.zendeno.core.model.IdLineNumberPair;
import com.zendeno.core.model.MethodDesc;
import com.zendeno.core.model.MethodInfo;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.calltree.tracking.ThreadTreeNode;

import java.util.List;

/**
 * Models the entities displayed in the removed nodes dialog
 */
public class RemovedNode {
    private final ThreadTreeNode node;
    private List<IdLineNumberPair> records;
    private final RemoveMode mode;
    private final NodeKind scope;

    public RemovedNode(ThreadTreeNode node, List<IdLineNumberPair> records, RemoveMode mode, NodeKind scope) {
        this.node = node;
        this.records = records;
        this.mode = mode;
        this.scope = scope;
    }

    public ThreadTreeNode getNode() {
        return node;
    }

    public List<IdLineNumberPair> getRecords() {
        return records;
    }

    public RemoveMode getMode() {
        return mode;
    }

    public NodeKind getScope() {
        return scope;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (node != null) {
            node.appendText(builder, true, resolveTarget(), effectiveScope());
        } else {
            builder.append("null");
        }
        return builder.toString();
    }

    private MethodDesc resolveTarget() {
        MethodInfo info = node.getMethodInfo();
        MethodDesc resolved = node.getMethodDesc();
        ProfileScope originalScope = node.getProfileScope();
        // J2EE components are treated as classes here
        if (originalScope == ProfileScope.J2EE_COMPONENTS) {
            originalScope = ProfileScope.CLASS;
        }
        // No lookup is needed when there is no kind, the kind is METHOD, the kind already equals
        // the node's profile scope, or the node has no method info.
        if (scope == null || scope == NodeKind.METHOD || originalScope == scope.toProfileScope() || info == null) {
            return resolved;
        }
        MethodDesc scoped = resolveScope(info, resolved, originalScope);
        // A failed lookup keeps the node's own description rather than showing nothing.
        return scoped != null ? scoped : resolved;
    }

    private MethodDesc resolveScope(MethodInfo info, MethodDesc resolved, ProfileScope originalScope) {
        if (originalScope == ProfileScope.METHOD) {
            switch (scope) {
                case CLASS:
                    return findNode(info.getClassId());
                case PACKAGE:
                    return findNode(info.getPackageId());
            }
        } else if (originalScope == ProfileScope.CLASS && scope == NodeKind.PACKAGE && resolved != null) {
            MethodInfo classInfo = (MethodInfo) node.getView().getSession().getMethodInfos().get(resolved.getId());
            if (classInfo != null) {
                return findNode(classInfo.getPackageId());
            }
        }
        return resolved;
    }

    private MethodDesc findNode(long id) {
        return ((FrontendContext) node.getView().getContext()).getMethodDescs().get(id);
    }

    /**
     * With a kind set, the text is written at that kind's profile scope rather than at the node's
     * own scope.
     */
    private ProfileScope effectiveScope() {
        if (scope == null) {
            return node.getProfileScope();
        } else {
            return scope.toProfileScope();
        }
    }
}
