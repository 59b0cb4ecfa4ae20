/*
 * Collapses recursive calls of the method selected in a hot spot view by running RecursionAnalysis
 * and showing the outcome in a CollapsedRecursionsAnalysis view with totals. It targets the parent
 * scope and is bound to the shortcut key plus Alt+L. Before a result is accepted, acceptsResult
 * refuses while a view filter is set and warns the user instead.
 */
package com.zendeno.frontend.analysis.actions;

import com.welneria.framework.gui.TitledMenu;
import com.zendeno.core.analysis.RecursionAnalysis;
import com.zendeno.core.analysis.RecursionAnalysis.RecursionResult;
import com.zendeno.core.heap.CallTreeNode;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.sections.BaseView;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.analysis.view.CollapsedRecursionsAnalysis;

import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

public class CollapseRecursionsAction extends ResultDataAction<RecursionResult, CollapsedRecursionsAnalysis>
{
    public static final KeyStroke shortcut = KeyStroke.getKeyStroke(KeyEvent.VK_L, KeyEvent.ALT_DOWN_MASK | TitledMenu.SHORTCUT_MASK);

    public CollapseRecursionsAction()
    {
        setActionName(CommonViewsMessages.getString("collapse.recursions.action"));
        putValue(Action.ACCELERATOR_KEY, shortcut);
        putValue(Action.SHORT_DESCRIPTION, CommonViewsMessages.getString("collapse.recursions.description"));
    }

    @Override
    protected RecursionResult createResult(CallTreeNode callTreeNode, HotspotBase hotspotBase)
    {
        // The selected method node's method and its descriptor both go into the analysis, together
        // with the inverted merged flag and the thread id.
        if (hotspotBase.getSelectionPath() instanceof ActionNode.MethodNode methodNode)
            return new RecursionAnalysis().analyze(callTreeNode, methodNode.getMethod(), methodNode.getDescriptor(),
                    !hotspotBase.isMerged(), hotspotBase.getThreadId());
        // Any selection that is not a method node throws IllegalStateException.
        throw new IllegalStateException("Selection path is not of type Method");
    }

    @Override
    protected void configure(ViewActionOptions options)
    {
        super.configure(options);
        // Totals are switched on in addition to whatever the superclass configures.
        options.setShowsTotals(true);
    }

    @Override
    protected TargetScope getTargetScope()
    {
        // Targets the parent scope, unlike the outgoing calls and inline async actions, which
        // target none.
        return TargetScope.PARENT;
    }

    @Override
    protected CollapsedRecursionsAnalysis createNodeView(BaseView owner, HotspotBase hotspotBase)
    {
        return new CollapsedRecursionsAnalysis(owner, hotspotBase, this);
    }

    @Override
    protected String getTaskTitle()
    {
        return CommonViewsMessages.getString("calculating.recursion.analysis");
    }

    @Override
    public boolean acceptsResult(HotspotBase owner)
    {
        // A non-empty node name is treated as an active view filter: the warning is shown and
        // false is returned without consulting the superclass.
        if (!owner.getNodeName().isEmpty())
        {
            Resources.showMessage(getOwner(),
                    CommonViewsMessages.getString("remove.view.filter.alert"),
                    CommonViewsMessages.getText("remove.view.filter.recursions.message",
                            "The collapsed recursion analysis cannot be calculated when a view filter is set.\n\n" +
                            "Please remove the view filter and invoke the action again."),
                    JOptionPane.WARNING_MESSAGE);
            return false;
        }
        // With no view filter, the superclass makes the decision.
        return super.acceptsResult(owner);
    }

    @Override
    protected boolean hasResults(RecursionResult result)
    {
        return result.getCount() == 0;
    }

    @Override
    protected String describeResult(RecursionResult result)
    {
        // The same no-recursions text is returned whatever the result holds.
        return CommonViewsMessages.getString("no.recursions.found.in.selection.message");
    }
}
