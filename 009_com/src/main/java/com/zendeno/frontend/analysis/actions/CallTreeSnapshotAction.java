/*
 * Takes a snapshot of the call tree for a HotspotBase and shows it in a CallTreeSnapshotView.
 * resolveResult queries the tree with a progress callback that ignores events, strips probe
 * annotations from every node the visit reaches and wraps the tree in an AnalysisResult, or
 * returns null so the base class shows the not-found alert. hasResults always answers false, so
 * openResult never reaches describeResult and every non-null snapshot is passed through the
 * Object-typed overrides to populateView. The action starts disabled and targets the selected
 * method's own methods.
 */
package com.zendeno.frontend.analysis.actions;

import com.welneria.framework.gui.TitledMenu;
import com.zendeno.agent.probe.ProbeDescriptors;
import com.zendeno.core.analysis.AnalysisResult;
import com.zendeno.core.heap.CallTreeNode;
import com.zendeno.core.heap.NodeAnnotation;
import com.zendeno.core.util.VisitorAdapter;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.sections.BaseView;
import com.zendeno.frontend.sections.calltree.analysis.CallTreeSnapshotView;
import com.zendeno.frontend.stacktrace.ViewPanel;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.KeyStroke;

public class CallTreeSnapshotAction extends ResultViewAction {
    /**
     * Alt plus the platform menu shortcut plus S.
     */
    public static final KeyStroke snapshotAccelerator = KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.ALT_DOWN_MASK | TitledMenu.MENU_SHORTCUT_MASK);

    public CallTreeSnapshotAction() {
        setActionName(CommonViewsMessages.getString("call.tree.snapshot.action"));
        putValue(ACCELERATOR_KEY, snapshotAccelerator);
        putValue(SHORT_DESCRIPTION, CommonViewsMessages.getString("call.tree.snapshot.description"));
    }

    protected AnalysisResult createSnapshotResult(HotspotBase base) {
        CallTreeNode callTree = base.createQuery(((FrontendFrame) getOwner().getTopFrame()).getDataProvider(), progress -> {});
        if (callTree != null) {
            pruneProbeAnnotations(callTree);
            return new AnalysisResult(callTree);
        }
        return null;
    }

    /**
     * removes the annotations with the probe descriptor from the nodes of the call tree
     */
    private void pruneProbeAnnotations(CallTreeNode callTree) {
        // Each node the visit reaches is handed to pruneNode from postVisit.
        callTree.visit(new VisitorAdapter() {
            @Override
            public void postVisit(Object o) {
                pruneNode((CallTreeNode) o);
            }

            public void pruneNode(CallTreeNode callTreeNode) {
                List<NodeAnnotation> annotations = callTreeNode.getAnnotations();
                // Nodes without annotations are left untouched and also skip the adapter's
                // postVisit call below.
                if (annotations == null || annotations.isEmpty()) {
                    return;
                }
                // Descriptors are compared by identity, so only annotations holding the
                // PROBE_DESCRIPTOR instance itself are removed from the list the node returns.
                annotations.removeIf((Predicate<NodeAnnotation>) annotation->annotation.getDescriptor() == ProbeDescriptors.PROBE_DESCRIPTOR);
                super.postVisit(callTreeNode);
            }
        });
    }

    protected boolean hasResults(AnalysisResult result) {
        return false;
    }

    protected String describeResult(AnalysisResult result) {
        // Not reached from openResult, which calls describeResult only when hasResults is true.
        throw new UnsupportedOperationException();
    }

    protected CallTreeSnapshotView createSnapshotView(BaseView container, HotspotBase base) {
        return new CallTreeSnapshotView(container, base, this);
    }

    protected void populateView(CallTreeSnapshotView view, AnalysisResult result, HotspotBase base, ViewLoadMode mode) {
        view.display(result, base, mode);
    }

    @Override
    protected TargetScope getTargetScope() {
        // SELF makes methodsFor pass the selected method node's own methods to createNodeView.
        return TargetScope.SELF;
    }

    @Override
    protected String getTaskTitle() {
        return CommonViewsMessages.getString("taking.call.tree.snapshot");
    }

    @Override
    public boolean isEnabledOnStart() {
        // Starting disabled also means updateEnabled keeps the action enabled regardless of
        // selection or recording state.
        return false;
    }

    @Override
    protected ViewPanel createView(BaseView container, HotspotBase base) {
        return createSnapshotView(container, base);
    }

    @Override
    protected void populateView(ViewPanel view, Object result, HotspotBase base, ViewLoadMode mode) {
        populateView((CallTreeSnapshotView) view, (AnalysisResult) result, base, mode);
    }

    @Override
    protected String describeResult(Object result) {
        return describeResult((AnalysisResult) result);
    }

    @Override
    protected boolean hasResults(Object result) {
        return hasResults((AnalysisResult) result);
    }

    @Override
    protected Object resolveResult(HotspotBase base) {
        return createSnapshotResult(base);
    }
}
