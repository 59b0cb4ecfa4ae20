/*
 * Base of the tree actions that run an analysis on the selected call-tree node and show its result
 * in a docked view. A run goes actOnPath or actWithoutSelection, then the host's createAnalysis
 * with frozen options, then execute, which computes the result under a progress dialog and passes
 * it to handleResult. One current result view is kept and reused across runs; keepResult moves it
 * into a set of kept results so the next run opens a fresh view. When a chained action is set,
 * result handling and resetting are passed to that instance. The host is either the default set by
 * setHost or the owner view of the current filter's tree panel.
 */
package com.zendeno.frontend.analysis.actions;

import com.welneria.framework.gui.ProgressDialogs;
import com.welneria.framework.gui.docking.DockableView;
import com.welneria.framework.gui.docking.DockingLocation;
import com.welneria.framework.gui.docking.DockingManager;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.AutoUpdatable;
import com.zendeno.frontend.tree.action.TreeAction;
import com.zendeno.frontend.views2.CpuViewBase;
import com.zendeno.frontend.views.calltree.analysis.AnalysisHost;
import com.zendeno.frontend.calltree2.ButtonStateUpdater;
import com.zendeno.frontend.views.calltree.nodes.CallTreeModel;
import com.zendeno.frontend.views.calltree.nodes.CallTreeViewNode;

import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public abstract class AnalysisAction<V extends AutoUpdatable<SessionFrame>, R> extends TreeAction
{
    private ButtonStateUpdater currentFilter;
    private V resultHolder;
    private Set<AutoUpdatable> pendingResults = new LinkedHashSet<AutoUpdatable>();
    private int resultCount = 0;
    private AnalysisAction<V, R> chainedAction = null;
    private AutoUpdatable<? extends SessionFrame> defaultHost;

    protected abstract R runAnalysis(AbstractAnalysis analysis);
    protected abstract boolean isValidResult(R result);
    protected abstract String getEmptyMessage();
    protected abstract V createViewHandler(CpuViewBase host, AbstractAnalysis result);
    protected abstract void showResult(V result, R input, AbstractAnalysis host);
    protected abstract boolean supportsRowSelection();

    protected AnalysisAction()
    {
        // Stays disabled until updateEnabled is called with a selection.
        setEnabled(false);
    }

    public void setChainedAction(AnalysisAction chain)
    {
        chainedAction = chain;
    }

    public void setCurrentFilter(ButtonStateUpdater selectedButton)
    {
        currentFilter = selectedButton;
    }
    
    protected ButtonStateUpdater getFilter()
    {
        return currentFilter;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
        // With a filter button attached, the analysis that button currently holds is run before
        // the inherited tree-action handling.
        if (currentFilter != null)
            runAnalysis(currentFilter.getCurrentAnalysis());

        super.actionPerformed(actionEvent);
    }

    @Override
    public void actOnPath(TreePath path)
    {
        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode)path.getLastPathComponent();
        runForNode(selectedNode);
    }

    @Override
    protected void actWithoutSelection()
    {
        runForNode(null);
    }

    private void runForNode(DefaultMutableTreeNode node)
    {
        AnalysisHost host = getAnalysisHost();
        AnalysisOptions options = createOptions();

        AbstractAnalysis analysis = host.createAnalysis(node, filtersFor(node), options);
        execute(analysis, false);
    }

    /**
     * configure runs before freeze, so subclasses can set options there; any setter called after
     * this throws IllegalStateException.
     */
    public AnalysisOptions createOptions()
    {
        AnalysisOptions options = new AnalysisOptions(getClass());
        configure(options);
        options.freeze();
        return options;
    }

    public void execute(final AbstractAnalysis analysis, boolean newAnalysis)
    {
        if (!canExecute(analysis))
            return;

        // onCreate for a new analysis runs inside the progress task together with the computation,
        // in that order.
        Object result = ProgressDialogs.runWithProgress(() -> {
            if (newAnalysis)
            {
                analysis.onCreate((SessionFrame) getHost().getParentFrame());
            }

            return runAnalysis(analysis);
        }, "Please wait", getHost().getRootComponent());

        // A null result, from a cancelled dialog or an analysis that built no tree, ends the run
        // with no message and no change to the shown views.
        if (result == null)
            return;

        // A true isValidResult is treated as an empty outcome: the current result view is dropped
        // and the message from getEmptyMessage is shown.
        if (isValidResult((R)result))
        {
            resetResults();
            IconLoader.showMessage(getHost(), "Analysis without results", getEmptyMessage(), 1);
        }
        else
        {
            if (chainedAction == null)
                handleResult((R)result, analysis);
            else 
                chainedAction.handleResult((R)result, analysis);
        }
    }

    public boolean canExecute(AbstractAnalysis analysis)
    {
        return true;
    }

    /**
     * The first call creates the view at the dock location of the analysis's panel, adds it and
     * initializes it; later calls reuse it until resetResults or keepResult clears the holder.
     */
    public void handleResult(R hierarchy, AbstractAnalysis host)
    {
        DockingManager manager = getDocumentManager();

        if (resultHolder == null)
        {
            DockingLocation layout = manager.getLocation(host.getPanel());
            resultHolder = createViewHandler((CpuViewBase)getHost().getMainView(), host);
            manager.addView(resultHolder, layout);
            resultHolder.initialize();
        }

        manager.showView((DockableView) resultHolder);
        showResult(resultHolder, hierarchy, host);
    }

    protected void configure(AnalysisOptions options)
    {
    }

    private List<ObjectLocation> filtersFor(DefaultMutableTreeNode node)
    {
        // A parent whose own parent is null is the root, so it gives no path; the path is only
        // taken when the action supports row selection.
        if (supportsRowSelection() && node.getParent() instanceof CallTreeViewNode && node.getParent().getParent() != null)
            return CallTreeModel.pathOf((CallTreeViewNode)node.getParent());

        return Collections.emptyList();
    }

    /**
     * Does nothing on a chained action, since that instance never owns views; otherwise disposes
     * the current and all kept views and restarts numbering at 1.
     */
    public void clearPending()
    {
        if (chainedAction == null)
        {
            resetResults();
            for (AutoUpdatable o : pendingResults)
                discard(o);
            pendingResults.clear();
            resultCount = 0;
        }
    }

    public void resetResults()
    {
        if (chainedAction != null)
            chainedAction.resetResults();
        else if (resultHolder != null)
        {
            discard(resultHolder);            
            resultHolder = null;
        }
    }

    /**
     * Disposes the view before removing it from the docking manager.
     */
    private void discard(AutoUpdatable result)
    {
        result.dispose();
        getDocumentManager().removeView(result);
    }

    public V getResultHolder()
    {
        return resultHolder;
    }

    private DockingManager getDocumentManager()
    {
        return ((SessionFrame) getHost().getParentFrame()).getMainPanel().getDockingManager();
    }

    public void setHost(AutoUpdatable<? extends SessionFrame> defaultHost)
    {
        this.defaultHost = defaultHost;
    }

    protected AutoUpdatable<? extends SessionFrame> getHost()
    {
        // The current filter takes precedence, so after setCurrentFilter the default host is no
        // longer used.
        if (currentFilter == null)
            return defaultHost;
        else
            return currentFilter.getTreePanel().getOwnerView();
    }

    public AnalysisHost getAnalysisHost()
    {
        return (AnalysisHost) getHost();
    }

    /**
     * singleNodeSelected is ignored by default; subclasses such as BacktraceAction use it.
     */
    public void updateEnabled(boolean hasNodes, boolean singleNodeSelected, boolean isControlPopupVisible)
    {
        setEnabled(hasNodes && !isControlPopupVisible);
    }

    /**
     * A view that is neither the current one nor a kept one is left untouched.
     */
    public void dismiss(AutoUpdatable result)
    {
        if (result == resultHolder)
            resetResults();
        else if (pendingResults.remove(result))
            discard(result);
    }

    /**
     * Example: with two results kept before, a view named "Backtraces" is renamed with the number
     * 3 in its suffix.
     */
    public void keepResult(AutoUpdatable result)
    {
        pendingResults.add(result);

        // Numbered suffix, rendered in gray
        result.setName(result.getName() + " {(" + (++resultCount) + "):f:(128,128,128)}");

        getDocumentManager().refreshView(result);

        // Clearing the holder keeps the renamed view docked and makes the next handleResult create
        // a new one.
        resultHolder = null;
    }
}
