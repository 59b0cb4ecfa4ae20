/*
 * Base for analysis actions whose result is a tree computed from the call tree of an analysis and
 * shown in a CallTreeAnalysis view. runAnalysis builds the call tree through the session frame's
 * controller and passes its root to createResult; showResult clears the pending results in the
 * target view's analyze menu and then hands it the analysis and result.
 */
package com.zendeno.frontend.analysis.actions;

import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.core.filter.TreeResult;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.AutoUpdatable;
import com.zendeno.frontend.calltree.collapse.CallTreeAnalysis;

public abstract class ResultAction<V extends CallTreeAnalysis<R, ?>, R extends TreeResult> extends AnalysisAction
{
    protected abstract R createResult(CallTreeNode rootNode, AbstractAnalysis input);

    protected final R computeResult(AbstractAnalysis input)
    {
        CallTreeNode rootNode = input.buildCallTree(((SessionFrame) getHost().getParentFrame()).getController());
        
        // A null root returns null, which execute treats as nothing to show.
        if (rootNode != null)
            return createResult(rootNode, input);
        else
            return null;
    }

    protected final void applyResult(V treeView, R hierarchy, AbstractAnalysis input)
    {
        // Pending results of the target view's own menu actions are cleared before the new
        // provider is set.
        treeView.getAnalyzeMenu().refreshActions();
        treeView.setProvider(input, hierarchy);
    }

    @Override
    protected void configure(AnalysisOptions options)
    {
        super.configure(options);
        options.setIncludeRoot(true);
    }

    public V getTreeView()
    {
        return (V)super.getResultHolder();
    }

    @Override
    public AutoUpdatable getResultHolder()
    {
        return getTreeView();
    }

    @Override
    protected void showResult(AutoUpdatable result, Object input, AbstractAnalysis host)
    {
        applyResult((V)result, (R)input, host);
    }

    @Override
    protected Object runAnalysis(AbstractAnalysis input)
    {
        return computeResult(input);
    }
}
