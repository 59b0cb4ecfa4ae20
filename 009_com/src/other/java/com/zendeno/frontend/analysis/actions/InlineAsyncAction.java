/*
 * Shared base for the inline async actions: it sets the name, description and the shortcut key
 * plus Alt+E, starts disabled and targets no node scope. getProgressConsumer prepares calls
 * queries for async tracking at method level. acceptsResult turns down view states the analysis
 * cannot handle, and updateEnabled keeps the action off while instrumentation is available.
 * Subclasses supply createNodeView and createResult.
 */
package com.zendeno.frontend.analysis.actions;

import com.welneria.framework.gui.TitledMenu;
import com.zendeno.core.analysis.async.AsyncAnalysis.AsyncResult;
import com.zendeno.core.source.query.AggregationLevel;
import com.zendeno.core.source.query.CallTreeFilter;
import com.zendeno.core.source.query.CallsQuery;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.analysis.view.AsyncNodesPanel;
import com.zendeno.frontend.analysis.view.AsyncViewBase;

import java.awt.event.KeyEvent;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

public abstract class InlineAsyncAction<R extends AsyncResult, D extends AsyncNodesPanel<R>, V extends AsyncViewBase<R, D>> extends ResultDataAction<R, V>
{
    public static final KeyStroke shortcut = KeyStroke.getKeyStroke(KeyEvent.VK_E, KeyEvent.ALT_DOWN_MASK | TitledMenu.SHORTCUT_MASK);

    /**
     * Package-private, so only subclasses in this package can be created.
     */
    InlineAsyncAction()
    {
        setActionName(CommonViewsMessages.getString("inline.async.action"));
        putValue(Action.ACCELERATOR_KEY, shortcut);
        putValue(Action.SHORT_DESCRIPTION, CommonViewsMessages.getString("inline.async.description"));
    }

    @Override
    public Consumer<CallsQuery<?>> getProgressConsumer()
    {
        return new Consumer<CallsQuery<?>>()
        {
            // Forces method aggregation and clears any method key restriction before the filter is
            // handed over and async tracking is switched on.
            public void accept(CallsQuery<?> callsQuery)
            {
                callsQuery.setAggregationLevel(AggregationLevel.METHOD);
                callsQuery.setMethodKeys((List)null);

                // hand a call tree filter that is set on the query over to the backend
                CallTreeFilter callTreeViewFilter = callsQuery.getCallTreeFilter();
                // The backend gets a new CallTreeFilter filled by copyFrom, a separate object from
                // the view's filter; without a view filter no backend filter is set.
                if (callTreeViewFilter != null)
                    callsQuery.setBackendCallTreeFilter(new CallTreeFilter().copyFrom(callTreeViewFilter));

                callsQuery.setAsyncTracking(true);
            }
        };
    }

    @Override
    protected TargetScope getTargetScope()
    {
        return TargetScope.NONE;
    }

    @Override
    protected String getTaskTitle()
    {
        return CommonViewsMessages.getString("calculating.async.executions");
    }

    @Override
    public boolean isEnabledOnStart()
    {
        return false;
    }

    @Override
    public boolean acceptsResult(HotspotBase owner)
    {
        // The checks run in order and the first failing one shows its own warning and returns
        // false, so the user sees one message per attempt. Any selected thread group fails here;
        // only all threads pass.
        if (owner.getThreadSelection().getThreadGroup() != null)
        {
            Resources.showMessage(getOwner(),
                    CommonViewsMessages.getString("select.all.thread.groups.alert"),
                    CommonViewsMessages.getText("select.all.thread.groups.message",
                            "The inline execution site analysis can only be calculated for all threads.\n\n" +
                            "Please select all thread groups and invoke the action again."),
                    JOptionPane.WARNING_MESSAGE);
            return false;
        }

        // Each link of the chain is null-checked; a missing settings object, query or filter list
        // counts as no call tree view filter.
        if (owner.getCallTreeSettings() != null && owner.getCallTreeSettings().getCallsQuery() != null &&
                owner.getCallTreeSettings().getCallsQuery().getViewFilters() != null &&
                !owner.getCallTreeSettings().getCallsQuery().getViewFilters().isEmpty())
        {
            Resources.showMessage(getOwner(),
                    CommonViewsMessages.getString("remove.call.tree.view.filter.alert"),
                    CommonViewsMessages.getText("remove.call.tree.view.filter.inline.async.message",
                            "The inline execution site analysis cannot be calculated when a call tree view " +
                            "filter is set.\n\nPlease remove the call tree view filter and invoke the action again."),
                    JOptionPane.WARNING_MESSAGE);
            return false;
        }

        // A non-empty node name counts as an active view filter, the same test the recursion
        // action uses.
        if (!owner.getNodeName().isEmpty())
        {
            Resources.showMessage(getOwner(),
                    CommonViewsMessages.getString("remove.view.filter.alert"),
                    CommonViewsMessages.getText("remove.view.filter.inline.async.message",
                            "The inline execution site analysis cannot be calculated when a view filter " +
                            "is set.\n\nPlease remove the view filter and invoke the action again."),
                    JOptionPane.WARNING_MESSAGE);
            return false;
        }

        // Removed nodes are allowed only at METHOD aggregation; any other level with at least one
        // removed node is turned down, while a null or empty list passes.
        if (owner.getMeasureType() != AggregationLevel.METHOD &&
                owner.getRemovedNodes() != null && !owner.getRemovedNodes().isEmpty())
        {
            Resources.showMessage(getOwner(),
                    CommonViewsMessages.getString("removed.nodes.with.aggregation.not.supported.alert"),
                    CommonViewsMessages.getText("removed.nodes.with.aggregation.not.supported.inline.async.message",
                            "The inline execution site analysis cannot be calculated when nodes are removed from " +
                            "the tree with an aggregation level other than \"Methods\".\n\n" +
                            "Please add all nodes again or switch to \"Methods\" and invoke the action again."),
                    JOptionPane.WARNING_MESSAGE);
            return false;
        }

        // An empty selection path counts as no call tree root, just as null does.
        if (owner.getSelectionPathOrNull() != null && !owner.getSelectionPathOrNull().isEmpty())
        {
            Resources.showMessage(getOwner(),
                    CommonViewsMessages.getString("remove.call.tree.root.alert"),
                    CommonViewsMessages.getText("remove.call.tree.root.inline.async.message",
                            "The inline execution site analysis cannot be calculated when a call tree root is " +
                            "set.\n\nPlease remove the call tree root and invoke the action again."),
                    JOptionPane.WARNING_MESSAGE);
            return false;
        }

        // Only after all five checks pass does the superclass decide.
        return super.acceptsResult(owner);
    }

    @Override
    public void updateEnabled(boolean online, boolean hasSession, boolean sessionVisible, boolean instrumentationAvailable)
    {
        // When instrumentation is available the action is disabled outright. Otherwise the
        // superclass decides, with instrumentationAvailable passed as false, which is its actual
        // value in that branch.
        if (instrumentationAvailable)
            setEnabled(false);
        else
            super.updateEnabled(online, hasSession, sessionVisible, false);
    }

    @Override
    protected boolean hasResults(R result)
    {
        // The decision rests only on the result's count, compared with zero.
        return result.getCount() == 0;
    }

    @Override
    protected String describeResult(R result)
    {
        return CommonViewsMessages.getString("no.async.executions.found.message");
    }
}
