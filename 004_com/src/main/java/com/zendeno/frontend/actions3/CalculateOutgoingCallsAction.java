/*
 * Computes the outgoing calls from the selected call tree node and shows them in a cumulated
 * outgoing view. The tree loaded by the base class goes to OutgoingCalculator together with the
 * roots of the selected node's own call tree. The cumulative flag becomes the keepRecursions
 * setting through shouldRefresh. It is true for the no-argument constructor.
 */
package com.zendeno.frontend.actions3;

import com.welneria.framework.gui.KeyUtil;
import com.zendeno.core.calltree.CallTreeBase;
import com.zendeno.core.analysis.OutgoingCalculator;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.display.base.DisplayComponent;
import com.zendeno.frontend.views.ViewContext;
import com.zendeno.frontend.backtrace.view.CumulatedOutgoingView;
import com.zendeno.frontend.calltree2.CallTreeNode;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class CalculateOutgoingCallsAction extends AnalysisAction {
    /**
     * The shortcut is G with the platform shortcut modifier plus Alt.
     */
    public static final KeyStroke CALC_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_G, KeyUtil.SHORTCUT_MASK | InputEvent.ALT_MASK);

    private boolean cumulative;

    public CalculateOutgoingCallsAction() {
        this(true);
    }

    public CalculateOutgoingCallsAction(boolean cumulative) {
        this.cumulative = cumulative;

        putValue(NAME, FrontendMessages.getMessage("calculate.cumulated.outgoing.calls.action"));
        putValue(ACCELERATOR_KEY, CALC_KEY);
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("calculate.cumulated.outgoing.calls.description"));
    }

    protected OutgoingCalculator.OutgoingResult computeOutgoing(CallTreeNode2 tree, AnalysisNode view) {
        // This expects the selected node to be a CallTreeNode; any other node type throws
        // ClassCastException here.
        CallTreeNode node = (CallTreeNode) view.getSelectedNode();
        CallTreeNode2 selected = node.getCallTree();
        // The third argument is true exactly when the view is not filtered, and the fourth passes
        // the view's merge state unchanged.
        return new OutgoingCalculator().calculate(tree, selected.getRoots(), !view.isFiltered(), view.isMerged());
    }

    protected boolean isEmptyResult(OutgoingCalculator.OutgoingResult result) {
        // Returns false for every result, so isEmptyCheck never reports an outgoing result as
        // empty.
        return false;
    }

    @Override
    protected String getEmptyMessage() {
        return FrontendMessages.getMessage("no.occurrences.of.method.found.message");
    }

    protected CumulatedOutgoingView createOutgoingView(ViewContext context, AnalysisNode view) {
        return new CumulatedOutgoingView(context, view, this);
    }

    @Override
    protected SelectionType getSelectionType() {
        return SelectionType.NONE;
    }

    @Override
    public boolean shouldRefresh() {
        // This is false only when the boolean constructor was called with false.
        return cumulative;
    }

    @Override
    protected CallTreeBase createResult(CallTreeNode2 tree, AnalysisNode view) {
        return computeOutgoing(tree, view);
    }

    @Override
    protected DisplayComponent createView(ViewContext context, AnalysisNode view) {
        return createOutgoingView(context, view);
    }

    @Override
    protected boolean isEmptyCheck(Object result) {
        return isEmptyResult((OutgoingCalculator.OutgoingResult) result);
    }
}
