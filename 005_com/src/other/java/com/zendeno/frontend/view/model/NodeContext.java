/*
 * Extends the forwarding context with what one side of a comparison needs: the root call tree
 * node, the session config, and the method call recording type. ComparisonBase checks the
 * recording type to decide whether two sides can be compared.
 */
package com.zendeno.frontend.view.model;

import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.core.snapshot.ClassDescRegistry;
import com.zendeno.core.snapshot.MethodDescStore;
import com.zendeno.core.snapshot.ValueLookup;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.FilterLevel;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.settings.SessionConfig2;

public class NodeContext extends ContextDelegate {
    private CallTreeNode2 rootNode;
    private SessionConfig2 snapshot;
    private MethodCallRecordingType mode;

    public NodeContext(CallTreeNode2 rootNode,
                       ClassDescRegistry treeSource,
                       MethodDescStore recordSource,
                       ValueLookup nodeSource,
                       SessionConfig2 snapshot,
                       FilterLevel dataModel,
                       MethodCallRecordingType mode) {

        super(treeSource, recordSource, nodeSource, dataModel);
        this.rootNode = rootNode;
        this.snapshot = snapshot;
        this.mode = mode;
    }

    public CallTreeNode2 getRootNode() {
        return rootNode;
    }

    public MethodDescriptor2 getStackFrame(CallTreeNode2 nodeGroup) {
        // Resolves the descriptor from the method store, using the node's getTime() value as the
        // method id.
        return getRecordSource().findMethodDesc(nodeGroup.getTime());
    }

    public SessionConfig2 getSnapshotView() {
        return snapshot;
    }

    public MethodCallRecordingType getMode() {
        return mode;
    }
}
