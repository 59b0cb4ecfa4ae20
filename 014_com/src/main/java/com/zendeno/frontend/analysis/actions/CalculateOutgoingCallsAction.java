/*
 * Result action that computes the cumulated outgoing calls of the method selected in a call tree
 * and shows them in a new view. createAnalysis and createViewHandler delegate to createRequest and
 * createView. toTextArray asks isEmpty, which returns false, so every result is treated as
 * non-empty.
 */
package com.zendeno.frontend.analysis.actions;

import com.welneria.framework.gui.KeyBindings;
import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.core.filter.OutgoingCalculator;
import com.zendeno.core.filter.TreeResult;
import com.zendeno.frontend.widgets.AutoUpdatable;
import com.zendeno.frontend.views2.CpuViewBase;
import com.zendeno.frontend.calltree.collapse.CumulatedOutgoingView;
import com.zendeno.frontend.views.calltree.model.CallTreeViewNode;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class CalculateOutgoingCallsAction extends ResultAction {

    /**
     * Alt plus the platform shortcut modifier plus G.
     */
    public static final KeyStroke shortcut = KeyStroke.getKeyStroke(KeyEvent.VK_G, InputEvent.ALT_MASK | KeyBindings.SHORTCUT_MODIFIER);

    public CalculateOutgoingCallsAction() {
        putValue(Action.NAME, "Calculate Cumulated Outgoing Calls");
        putValue(Action.ACCELERATOR_KEY, shortcut);
        putValue(SHORT_DESCRIPTION, "Show the cumulated outgoing calls for the selected method");
    }

    @Override
    protected boolean supportsRowSelection() {
        return false;
    }

    protected boolean isEmpty(OutgoingCalculator.OutgoingResult result) {
        return false;
    }

    @Override
    protected String getEmptyMessage() {
        return "No occurrences of the selected method were found in the call tree";
    }

    protected CumulatedOutgoingView createView(CpuViewBase view, AbstractAnalysis request) {
        return new CumulatedOutgoingView(view, request, this);
    }

    protected OutgoingCalculator.OutgoingResult createRequest(CallTreeNode tree, AbstractAnalysis request) {
        // The analysis tree node must be a CallTreeViewNode; the id of its call node names the
        // method to look for.
        CallTreeNode node = ((CallTreeViewNode) request.getTreeNode()).getCallNode();

        // The flags come from the analysis: the negation of isAggregated, then isRecursive. For
        // AllocationsView this means true, followed by its recursive flag.
        return new OutgoingCalculator().calculate(tree, node.getNodeId(), !request.isAggregated(), request.isRecursive());
    }

    @Override
    protected TreeResult createAnalysis(CallTreeNode root, AbstractAnalysis request) {
        return createRequest(root, request);
    }

    @Override
    protected AutoUpdatable createViewHandler(CpuViewBase view, AbstractAnalysis request) {
        return createView(view, request);
    }

    @Override
    protected boolean toTextArray(Object result) {
        // Casts to the outgoing result type, so only objects from createAnalysis fit.
        return isEmpty((OutgoingCalculator.OutgoingResult) result);
    }
}
