/*
 * Result action that merges recursive calls in the selected part of a call tree and opens the
 * merged tree in a new view with all nodes expanded. canRun refuses analyses whose title is
 * non-empty before running the base checks. createAnalysis and createViewHandler delegate to
 * createRequest and createView. toTextArray reports a result as empty when the merger found zero
 * matches, which pairs with getEmptyMessage.
 */
package com.zendeno.frontend.analysis.actions;

import com.welneria.framework.gui.KeyBindings;
import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.core.filter.TreeMerger;
import com.zendeno.core.filter.TreeResult;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.widgets.AutoUpdatable;
import com.zendeno.frontend.views2.CpuViewBase;
import com.zendeno.frontend.calltree.collapse.CollapsedRecursionsView;
import com.zendeno.frontend.views.calltree.model.CallTreeViewNode;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

public class CollapseRecursionsAction extends ResultAction {

    /**
     * Alt plus the platform shortcut modifier plus L; ReloadAnalysisAction uses L with Ctrl and
     * Shift.
     */
    public static final KeyStroke shortcut = KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.ALT_MASK | KeyBindings.SHORTCUT_MODIFIER);

    public CollapseRecursionsAction() {
        putValue(Action.NAME, "Collapse Recursions");
        putValue(Action.ACCELERATOR_KEY, shortcut);
        putValue(SHORT_DESCRIPTION, "Collapse recursions and show in a new view");
    }

    protected boolean isEmpty2(TreeMerger.MergeResult result) {
    	// Only a match count of zero counts as empty; any positive count opens the view.
    	return result.getMatchCount() == 0;
    }

    @Override
    protected String getEmptyMessage() {
        return "No recursions were found in the selected part of the call tree";
    }

    protected CollapsedRecursionsView createView(CpuViewBase view, AbstractAnalysis request) {
    	return new CollapsedRecursionsView(view, request, this);
    }

    @Override
    protected boolean supportsRowSelection() {
        return true;
    }

    @Override
    public boolean canRun(AbstractAnalysis request) {
    	// A non-empty title shows a warning and returns false without reaching the base checks.
    	if (!request.getTitle().isEmpty()) {
    		IconLoader.showMessage(getHost(), "Please remove the view filter", "The collapsed recursion analysis can not be " +
    				"calculated when a view filter is set.\n\nPlease remove the view filter and invoke the action again.", JOptionPane.WARNING_MESSAGE);
    		return false;
		}
		return super.canRun(request);
    }

    protected TreeMerger.MergeResult createRequest(CallTreeNode root, AbstractAnalysis request) {
    	CallTreeViewNode selectedNode = ((CallTreeViewNode)request.getTreeNode());
    	// A node without method info is passed as id 0. The line number and the two flags, the
    	// negated isAggregated and isRecursive, reach the merger unchanged.
    	return new TreeMerger().mergeTree(root, selectedNode.getMethodInfo() != null ? selectedNode.getMethodInfo().getId() : 0L
    			, selectedNode.getLineNumber2(), !request.isAggregated(), request.isRecursive());
    }

    @Override
    protected void configure(AnalysisOptions options) {
    	super.configure(options);
        // Set after the base configuration, so it takes effect over whatever the base set.
        options.setExpandAll(true);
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
    	// Casts to the merge result type, so only objects from createAnalysis fit.
    	return isEmpty2((TreeMerger.MergeResult)result);
    }
}
