/*
 * Builds a NodeTreeModel by pairing base and compare call nodes into diff entries level by level,
 * dropping zero deltas unless the settings show them, and sorting by the display type. Each entry
 * is wrapped by the subclass's createNode and filled recursively from its child call nodes, while
 * classes the frame rejects below the top level are folded into their parent.
 */
package com.zendeno.frontend.calltree;

import com.zendeno.core.model.CallNode2;
import com.zendeno.core.model.CallNodeData2;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.f.comparison.ComparisonData;
import com.zendeno.frontend.view.diff.DiffBuilder;
import com.zendeno.frontend.view.diff.DiffTreeNode;
import com.zendeno.view.config.difference.DifferenceDisplayType;
import com.zendeno.session.views.comparison.ComparisonTree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public abstract class TreeBuilder extends DiffBuilder {
    private static final Comparator valueComparator = new ValueComparator();
    private static final Comparator percentageComparator = new PercentageComparator();

    protected TreeBuilder(ComparisonData result, SnapshotComparisonFrame frame) {
        super(result, frame);
    }

    public NodeTreeModel buildRoot(ComparisonTreeView view) {
        NodeTreeModel model = new NodeTreeModel(view);
        // Without both selections the model holds only the empty root.
        if (getBaseSelection() != null && getCompareSelection() != null) {
            populate(model, (RootNode) model.getRoot(), getBaseSelection().getTreeNode(), getCompareSelection().getTreeNode());
        }
        return model;
    }

    protected void populate(NodeTreeModel model, DiffCallTreeNode parentNode, CallNode2 baseNode, CallNode2 compareNode) {
        // Recursion ends at the level where either side has no subtree.
        if (baseNode == null || compareNode == null) {
            return;
        }
        ComparisonTree settings = model.getView().getSettings();
        ArrayList diffNodes = buildDiffs(baseNode, compareNode, settings.isCommonStacksOnly());
        if (!settings.isShowZeroValues()) {
            Iterator it = diffNodes.iterator();
            while (it.hasNext()) {
                DiffTreeNode diffNode = (DiffTreeNode) it.next();
                if (diffNode.getBaseValue().getDelta() == 0) {
                    it.remove();
                }
            }
        }
        // The same display type decides how BarIcon scales the bars.
        Collections.sort(diffNodes, comparatorFor(settings.getDifferenceDisplayType()));
        for (DiffTreeNode diffNode1 : (ArrayList<DiffTreeNode>) diffNodes) {
            DiffCallTreeNode callNode = createNode(diffNode1, model);
            boolean added = true;
            HeapClassData classNode = callNode.getClassInfo();
            // below the top level, nodes of classes the frame does not accept are folded into their parent
            if (classNode != null) {
                String className = classNode.getClassName();
                if (!((SnapshotComparisonFrame) getSession()).accepts(className)) {
                    // Top-level nodes are kept even for rejected classes; deeper ones are dropped
                    // and their children attach to the parent, e.g. A, then rejected B, then C
                    // shows C directly under A.
                    if (!(parentNode instanceof RootNode)) {
                        callNode = parentNode;
                        added = false;
                    }
                }
            }
            if (added) {
                parentNode.add(callNode);
            }
            // A missing side gives null, which ends recursion at the next call.
            CallNode2 baseSubNode = getComparisonValue(diffNode1.getBaseNode());
            CallNode2 compareSubNode = getComparisonValue(diffNode1.getCompareNode());
            populate(model, callNode, baseSubNode, compareSubNode);
        }
    }

    protected abstract DiffCallTreeNode createNode(DiffTreeNode deltaNode, NodeTreeModel model);

    private Comparator comparatorFor(DifferenceDisplayType deltaOrder) {
        switch (deltaOrder) {
            case VALUES:
                return valueComparator;
            case PERCENTAGES:
                return percentageComparator;
            default:
                throw new AssertionError(deltaOrder);
        }
    }

    private CallNode2 getComparisonValue(CallNodeData2 value) {
        if (value == null) {
            return null;
        }
        return value.getNode();
    }
}
