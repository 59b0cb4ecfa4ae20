/*
 * Collapses recursive calls in the call tree and shows the outcome in a collapsed recursions view.
 * It refuses to start while a view filter is set. Otherwise the loaded tree goes to
 * RecursionCollapser together with the selected node's record value and merge configuration. The
 * action turns on applyFilter and keeps the inherited keepRecursions value of true. A result whose
 * count is zero counts as empty.
 */
package com.zendeno.frontend.actions3;

import com.welneria.framework.gui.KeyUtil;
import com.zendeno.core.calltree.CallTreeBase;
import com.zendeno.core.analysis.RecursionCollapser;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.display.base.DisplayComponent;
import com.zendeno.frontend.views.ViewContext;
import com.zendeno.frontend.backtrace.view.CollapsedRecursionsView;
import com.zendeno.frontend.calltree2.CallTreeNode;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class CollapseRecursionsAction extends AnalysisAction {
    /**
     * The shortcut is L with the platform shortcut modifier plus Alt.
     */
    public static final KeyStroke COLLAPSE_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_L, KeyUtil.SHORTCUT_MASK | InputEvent.ALT_MASK);

    public CollapseRecursionsAction() {
        putValue(NAME, FrontendMessages.getMessage("collapse.recursions.action"));
        putValue(ACCELERATOR_KEY, COLLAPSE_KEY);
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("collapse.recursions.description"));
    }

    protected RecursionCollapser.CollapseResult computeCollapse(CallTreeNode2 tree, AnalysisNode view) {
        CallTreeNode node = (CallTreeNode) view.getSelectedNode();
        // A node without a record passes 0L as the value, so a missing record never causes a null
        // dereference here.
        return new RecursionCollapser().collapse(tree, node.getRecord() != null ? node.getRecord().getValue() : 0L,
                node.getMergeConfig(), !view.isFiltered(), view.isMerged());
    }

    @Override
    protected void configure(ActionSettings settings) {
        super.configure(settings);
        // This runs after super.configure, so filtering is always on for this action, whatever the
        // base set.
        settings.setApplyFilter(true);
    }

    protected boolean isEmptyResult(RecursionCollapser.CollapseResult result) {
        // Only a count of exactly zero makes isEmptyCheck true, which leads to the no-recursions
        // message below.
        return result.getCount() == 0;
    }

    @Override
    protected String getEmptyMessage() {
        return FrontendMessages.getMessage("no.recursions.found.in.selection.message");
    }

    protected CollapsedRecursionsView createCollapsedView(ViewContext context, AnalysisNode view) {
        return new CollapsedRecursionsView(context, view, this);
    }

    @Override
    protected SelectionType getSelectionType() {
        return SelectionType.PARENT;
    }

    @Override
    public boolean checkPreconditions(AnalysisNode view) {
        // A non-empty view filter stops the action with a dialog and a false result, and the base
        // preconditions are then never checked.
        if (!view.getViewFilter().isEmpty()) {
            DialogUtil.showMessage(getOwner(), FrontendMessages.getMessage("remove.view.filter.alert"),
                    FrontendMessages.getText("remove.view.filter.recursions.message",
                            "The collapsed recursion analysis can not be calculated when a view filter is set.\n\n" +
                                    "Please remove the view filter and invoke the action again."), 2);
            return false;
        }
        return super.checkPreconditions(view);
    }

    @Override
    protected CallTreeBase createResult(CallTreeNode2 tree, AnalysisNode view) {
        return computeCollapse(tree, view);
    }

    @Override
    protected DisplayComponent createView(ViewContext context, AnalysisNode view) {
        return createCollapsedView(context, view);
    }

    @Override
    protected boolean isEmptyCheck(Object result) {
        return isEmptyResult((RecursionCollapser.CollapseResult) result);
    }
}
