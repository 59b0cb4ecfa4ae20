/*
 * Action that computes the cumulated backtraces to the selected node and shows them in a
 * BacktraceView. For a call-tree node it uses the node's id; for a payload node in a time view it
 * uses the thread status and the payload's key and type. The untyped methods inherited through
 * ResultAction are implemented by delegating to typed helpers.
 */
package com.zendeno.frontend.analysis.actions;

import com.welneria.framework.gui.KeyBindings;
import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.core.filter.BacktraceCalculator;
import com.zendeno.core.filter.TreeResult;
import com.zendeno.frontend.widgets.AutoUpdatable;
import com.zendeno.frontend.views2.CpuViewBase;
import com.zendeno.frontend.views.calltree.analysis.BacktraceView;
import com.zendeno.frontend.views.calltree.nodes.CallTreeViewNode;
import com.zendeno.frontend.calltree2.PayloadTreeNode;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;

public class BacktraceAction extends ResultAction
{
    public static final KeyStroke ACCELERATOR = KeyStroke.getKeyStroke(KeyEvent.VK_B, KeyEvent.ALT_MASK | KeyBindings.SHORTCUT_MASK);

    protected BacktraceView createView(CpuViewBase host, AbstractAnalysis result)
    {
        return new BacktraceView(host, result, this);
    }

    /**
     * Always false, so execute never treats a backtrace as empty and never asks for the empty
     * message.
     */
    protected boolean isValidResult(BacktraceCalculator.BacktraceResult result)
    {
        return false;
    }

    public BacktraceAction()
    {
        putValue("Name", "Calculate Backtraces To Selected Method");
        putValue("AcceleratorKey", ACCELERATOR);
        putValue("ShortDescription", "Show the cumulated backtraces to the selected method");
    }

    protected BacktraceCalculator.BacktraceResult createBacktraceResult(CallTreeNode rootNode, AbstractAnalysis input)
    {
        DefaultMutableTreeNode selectedNode = input.getTreeNode();

        if (selectedNode instanceof CallTreeViewNode)
        {
            CallTreeViewNode treeNode = (CallTreeViewNode)selectedNode;
            CallTreeNode callNode = treeNode.getCallNode();
            // The third argument is the negation of the analysis's aggregation flag.
            return new BacktraceCalculator().calculate(rootNode, callNode.getNodeId(), !input.isAggregated());
        }
        else if (selectedNode instanceof PayloadTreeNode && input instanceof AbstractTimeView)
        {
            PayloadTreeNode payloadTreeNode = (PayloadTreeNode)selectedNode;
            return new BacktraceCalculator().calculate(rootNode, ((AbstractTimeView)input).getThreadStatus(), payloadTreeNode.getPayloadKey(), payloadTreeNode.getPayload().getType());
        }
        else
            throw new IllegalArgumentException(selectedNode.toString());
    }

    @Override
    protected String getEmptyMessage()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    protected boolean supportsRowSelection()
    {
        return false;
    }

    @Override
    protected void configure(AnalysisOptions options)
    {
        super.configure(options);
        // ResultAction's configure has already set include-root, so both flags are set.
        options.setKeepSelection(true);
    }

    @Override
    public void updateEnabled(boolean hasNodes, boolean singleNodeSelected, boolean isControlPopupVisible)
    {
        // False when no filter button is attached, so only the base conditions then apply.
        boolean showTreeNodeIcons = getFilter() != null && getFilter().getTreePanel().getOwnerView().showTreeNodeIcons();
        // Example: no multi-node selection, one node selected and no tree icons shown gives
        // enabled; the same with icons shown gives disabled; an open control popup always
        // disables.
        setEnabled(!isControlPopupVisible && (hasNodes || !showTreeNodeIcons && singleNodeSelected));
    }

    // Typed implementations of the methods inherited from the raw superclass
    @Override
    protected TreeResult createResult(CallTreeNode rootNode, AbstractAnalysis input)
    {
        return createBacktraceResult(rootNode, input);
    }

    @Override
    protected AutoUpdatable createViewHandler(CpuViewBase host, AbstractAnalysis result)
    {
        return createView(host, result);
    }

    @Override
    protected boolean isValidResult(Object result)
    {
        return isValidResult((BacktraceCalculator.BacktraceResult) result);
    }
}
