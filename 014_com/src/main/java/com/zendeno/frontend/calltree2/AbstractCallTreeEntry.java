/*
 * Base for detail entries tied to one call tree node; it supplies the detail key, the stats object
 * and value formatting that subclasses use when they build their panel through createRow. getKey
 * joins the value kind with the tracking flag, so entries of the same kind get different keys when
 * tracking changes. createCallSiteRef either obtains a StatsResult from the session controller,
 * keyed by the node's path, when an agent command is given, or builds a new one from the view's
 * call node data. createView hands off to createRow.
 */
package com.zendeno.frontend.calltree2;

import com.zendeno.core.recording.ContextKey;
import com.zendeno.core.snapshot.StatsResult;
import com.zendeno.core.agent.AgentCommand;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.calltree.collapse.CallTreeAnalysis;
import com.zendeno.frontend.threadtree.AbstractTimeView;
import com.zendeno.frontend.widgets.DetailProvider;
import com.zendeno.frontend.widgets.DetailView;
import com.zendeno.frontend.widgets.ValueFormatter;
import com.zendeno.frontend.widgets.values.ValueKind;
import com.zendeno.view.config.option.UnitScale;

/**
 * An object holding information about a tree node in the call tree.
 */
public abstract class AbstractCallTreeEntry implements DetailProvider {
    private final CallTreeNode node;
    private final AgentCommand cache;
    /**
     * Value kind passed to ValueFormatter and appended to the detail key.
     */
    private ValueKind formatter;
    /**
     * Unit scale passed to ValueFormatter.appendValue together with the value kind.
     */
    private UnitScale sortKey;

    public AbstractCallTreeEntry(CallTreeNode node, AgentCommand cache,
            ValueKind st, UnitScale factor)
    {
        super();
        this.node = node;
        this.cache = cache;
        this.formatter = st;
        this.sortKey = factor;
    }

    public abstract AbstractStatsPanel createRow();

    @Override
    public Object getKey() {
        StringBuilder sb = new StringBuilder();
        appendKey(sb);
        return sb.toString();
    }

    /**
     * Subclasses can override this to add more parts to the key; the base key is the value kind's
     * text followed by "true" or "false".
     */
    protected void appendKey(StringBuilder sb) {
        sb.append(formatter);
        sb.append(isTracked());
    }

    /**
     * Thread time views count as tracked only when they are invocation based and their display
     * status is enabled, analysis views follow their provider, and any other view is tracked.
     */
    protected boolean isTracked() {
        AbstractCallTreeView view = node.getView();
        if (view instanceof AbstractTimeView) {
            AbstractTimeView timeView = (AbstractTimeView)view;
            return timeView.isInvocationBased() && timeView.getDisplayStatus().isEnabled();
        }
        if (view instanceof CallTreeAnalysis) {
            return ((CallTreeAnalysis)view).getProvider().isEnabled();
        }
        return true;
    }

    public StatsResult createCallSiteRef() {
        AbstractCallTreeView view = node.getView();
        // With an agent command the result is looked up or created under a context key built from
        // the node's path below the root, so nodes with the same path get the same key.
        if (cache != null) {
            return ((SessionFrame)view.getFrontend()).getController()
                    .getOrCreate(cache, new ContextKey(AbstractCallTreeView.pathOf(node)),
                            StatsResult.class);
        }
        // Without a command a new result is built on every call, using the subclass hooks isTotal
        // and isPlain, which are both false here.
        return new StatsResult(view.getCallNodeData(), node.getCallNode(),
                isTotal(), isPlain());
    }

    /**
     * Test whether to display plain value directly, rather than self/cumulated.
     *
     * @return whether to display plain value directly, rather than self/cumulated.
     */
    protected boolean isPlain() {
        return false;
    }

    /**
     * Test whether to show tracked values.
     *
     * @return whether to show tracked values
     */
    protected boolean isTotal() {
        return false;
    }

    public String formatValue(long value) {
        StringBuilder sb = new StringBuilder();
        ValueFormatter.appendValue(sb, value, formatter, sortKey);
        return sb.toString();
    }

    public CallTreeNode getNode() {
        return node;
    }

    @Override
    public DetailView createView() {
        return createRow();
    }

}
