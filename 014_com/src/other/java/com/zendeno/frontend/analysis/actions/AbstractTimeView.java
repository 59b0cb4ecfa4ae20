/*
 * Base for analyses whose values are times; it adds a thread id set, a thread status and a thread
 * selection to the shared analysis data. It supplies time-based nodes, settings pages, renderer,
 * labels and summary rows, while subclasses provide isLive and copyWithNode, which createFor
 * routes through. applyDefaults puts the state and the view context's probes on a profile request
 * before a subclass sends it. equals extends the base comparison with the three thread fields.
 */
package com.zendeno.frontend.analysis.actions;

import com.welneria.framework.gui.state.ViewState;
import com.zendeno.agent.probe.config.ProbeDefinition;
import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.recording.BaseProfileRequest;
import com.zendeno.core.recording.ProbeSelection;
import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.viewsettings.CallTreeSettings;
import com.zendeno.frontend.viewsettings.HotSpotSettings;
import com.zendeno.frontend.viewsettings.SettingsPage;
import com.zendeno.frontend.widgets.ActionDescriptor;
import com.zendeno.frontend.widgets.ScopedFilter;
import com.zendeno.frontend.selector.threads.ThreadListRenderer;
import com.zendeno.frontend.selector.threads.ThreadSelection;
import com.zendeno.frontend.selector.threads.ThreadStatusColorRenderer;
import com.zendeno.frontend.ui.widgets.values.ValueKind;
import com.zendeno.frontend.views.calltree.detail.DetailedTreeNode;
import com.zendeno.frontend.calltree2.AbstractCallTreeView;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.views.calltree.model.CallTreeModel;
import com.zendeno.frontend.views.calltree.model.CallTreeViewNode;
import com.zendeno.frontend.treeview2.TreeNode2;
import com.zendeno.frontend.treeview2.TreeNodeAction;
import com.zendeno.settings.SessionConfig;
import com.zendeno.view.PercentageBarSettings;

import java.awt.Color;
import java.util.List;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

public abstract class AbstractTimeView extends AbstractAnalysis {

    /**
     * Thread ids handed to requests by subclasses; equals treats null as equal only to null.
     */
    private final Set<Long> threadIds;
    private final ThreadStatus2 threadStatus;
    /**
     * Untyped selection passed to ThreadSelection and ThreadListRenderer and compared with equals.
     */
    private final Object threadSelection;

    public AbstractTimeView(DefaultMutableTreeNode parentNode, AnalysisOptions options, List<ObjectLocation> filterItems,
                            AggregationLevel statistics, Set<Long> threadIds, ThreadStatus2 status, Object threadSelection,
                            ViewState viewState, ProbeSelection selection, CallTreeContext probes, ProbeDefinition probeType, String name,
                            ScopedFilter viewConfig) {
        super(parentNode, options, filterItems, statistics, viewState, selection, probes, probeType, name, viewConfig);

        this.threadIds = threadIds;
        threadStatus = status;
        this.threadSelection = threadSelection;
    }

    @Override
    public abstract boolean isLive();

    @Override
    public ValueKind getDetails() {
        return ValueKind.TIME;
    }

    @Override
    public ThreadSelection getMenuModel() {
        // Wraps the stored selection in a new ThreadSelection on every call.
        return new ThreadSelection(threadSelection);
    }

    public Set<Long> getThreadIds() {
        return threadIds;
    }

    public ThreadStatus2 getThreadStatus() {
        return threadStatus;
    }

    public Object getThreadSelection() {
        return threadSelection;
    }

    @Override
    public boolean isRecursive() {
        return false;
    }

    @Override
    public CallTreeViewNode createTreeNode(CallTreeNode node, CallTreeModel treeModel, boolean showSum) {
        // true gives a DetailedTreeNode; false goes to createBasicNode, which UntimedTreeView
        // overrides to return a non-collapsible node.
        return showSum ? new DetailedTreeNode(node, treeModel) : createBasicNode(node, treeModel);
    }

    protected TreeNode2 createBasicNode(CallTreeNode node, CallTreeModel treeModel) {
        return new TreeNode2(node, treeModel);
    }

    @Override
    public PercentageBarSettings createModel(SessionConfig config, boolean showBars) {
        // true picks the time bar settings, false the plain time settings.
        return showBars ? config.getTimeBarSettings() : config.getTimeSettings();
    }

    @Override
    public SettingsPage createView(SessionFrame frame, boolean showBars) {
        return showBars ? new HotSpotSettings(frame) : new CallTreeSettings(frame);
    }

    @Override
    public TreeCellRenderer createRenderer(AbstractCallTreeView callTree) {
        return new TreeNodeAction(callTree);
    }

    @Override
    public String describe(boolean showTimes) {
        return showTimes ? "times" : "time";
    }

    @Override
    public String getLabel() {
        // Label and short form both follow isAggregated: Invocations and inv. when aggregated,
        // Events and evt. otherwise; UntimedTreeView always reports Events.
        if (isAggregated()) {
            return "Invocations";
        } else {
            return "Events";
        }
    }

    @Override
    public String getDescription() {
        if (isAggregated()) {
            return "inv.";
        } else {
            return "evt.";
        }
    }

    @Override
    public void addSummaryRows(List<ActionDescriptor> rows) {
        // The renderer takes its colour from the thread status, so threadStatus must not be null
        // here; getDisplayValue below needs it as well.
        ThreadStatusColorRenderer renderer = new ThreadStatusColorRenderer(null, Color.BLACK);
        renderer.applyStatus(threadStatus);

        rows.add(new ActionDescriptor("Thread selection", ThreadListRenderer.getLabel(threadSelection), ThreadListRenderer.getIcon(threadSelection)));
        rows.add(new ActionDescriptor("Thread status", threadStatus.getDisplayValue(), renderer));

        // The thread rows come ahead of the base rows.
        super.addSummaryRows(rows);
    }

    public abstract AbstractTimeView copyWithNode(DefaultMutableTreeNode parentNode, List<ObjectLocation> items, ViewState viewState);

    protected <T extends BaseProfileRequest> T applyDefaults(T request) {
        // Returns the same request, typed as the caller's subclass, so it can be passed straight
        // to the controller.
        request.setProfileFilters(getState());
        request.setOptions(getViewContext().getProbes());
        return request;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof AbstractTimeView)) return false;
        if (!super.equals(obj)) return false;

        AbstractTimeView that = (AbstractTimeView) obj;

        if (threadIds != null ? !threadIds.equals(that.threadIds) : that.threadIds != null) return false;
        // Status is compared by identity.
        if (threadStatus != that.threadStatus) return false;
        if (threadSelection != null ? !threadSelection.equals(that.threadSelection) : that.threadSelection != null) return false;

        return true;
    }

    @Override
    public AbstractAnalysis createFor(DefaultMutableTreeNode otherParent, List items, ViewState viewState) {
        return copyWithNode(otherParent, items, viewState);
    }
}
