/*
 * Base for hot-spot views built on the profile view base and hosted by a hotspot selector panel.
 * The constructor takes view settings from the panel's session and marks the view type as hot
 * spots. Selectors, view filters, search, quick filter, view help, comparison, recording and state
 * restoring are all disabled. Tree context and action set are borrowed from the same session,
 * grouping is fixed to methods and the thread state to NET_IO. Refreshing runs through update,
 * which cancels pending work, clears highlights and the tree, then calls the subclass's bind with
 * the panel's selected option.
 */
package com.zendeno.frontend.hotspot.view;

import com.zendeno.agent.probe.ProbeSpec;
import com.zendeno.core.model.options.GroupingMode;
import com.zendeno.core.model.options.ThreadState;
import com.zendeno.frontend.gui.common.Highlight;
import com.zendeno.frontend.statistics.view.StatisticsUnit;
import com.zendeno.frontend.threads.ThreadSelection;
import com.zendeno.frontend.ui.ViewType;
import com.zendeno.frontend.ui.base.profile.ProfileViewBase;
import com.zendeno.frontend.ui.common.calltree.ViewSupport;
import com.zendeno.frontend.ui.common.query.QueryOptions;
import com.zendeno.frontend.ui.tree.CallTreeView;
import com.zendeno.frontend.ui.common.tree.TreeContext;
import com.zendeno.frontend.ui.common.tree.TreeSettings;
import com.zendeno.frontend.ui.common.tree.actions.ActionSet;
import com.zendeno.frontend.k.h.hotspot.HotspotOption;
import com.zendeno.frontend.k.h.hotspot.HotspotSelectorPanel;

import java.util.List;
import java.util.Properties;

public abstract class AbstractHotSpotView extends ProfileViewBase implements ViewSupport {
    /**
     * Hosting panel, assigned only in the constructor and read by every session-dependent method.
     */
    private HotspotSelectorPanel<?, ?> owner;

    public AbstractHotSpotView(HotspotSelectorPanel<?, ?> owner) {
        // View settings come from the owner's session, so the owner's event source must exist
        // before this constructor runs.
        super(owner.getEventSource().getSession().getViewSettings());
        this.owner = owner;
        // Set during construction so the view type is in place before any subclass code runs.
        setViewType(ViewType.HOT_SPOTS, false);
    }

    /**
     * Subclass hook that loads data for the given option; update calls it once the tree is empty.
     */
    protected abstract void bind(boolean refresh, HotspotOption hotspotOption);

    @Override
    protected boolean restoreState(Properties properties) {
        return false;
    }

    @Override
    public TreeSettings getTreeSettings() {
        // No tree settings are supplied; like getQueryOptions, this getter returns null.
        return null;
    }

    @Override
    protected QueryOptions getQueryOptions() {
        return null;
    }

    @Override
    public ThreadState getThreadState() {
        // The reported thread state is NET_IO regardless of the selected data.
        return ThreadState.NET_IO;
    }

    @Override
    public GroupingMode getGroupingMode() {
        return GroupingMode.METHOD;
    }

    @Override
    protected ThreadSelection getThreadSelection() {
        return threadSelection;
    }

    @Override
    protected boolean hasThreadSelector() {
        return false;
    }

    @Override
    protected boolean hasThreadStateSelector() {
        return false;
    }

    @Override
    public boolean supportsViewFilters() {
        return false;
    }

    @Override
    public boolean supportsAnalysis() {
        return false;
    }

    @Override
    protected void updateSelectors(boolean updateAttributes, boolean updateGrouping) {
    }

    @Override
    public boolean showsTimes() {
        // Times are shown exactly when the probe is not untimed.
        return !isUntimed();
    }

    @Override
    public boolean isUntimed() {
        // A session with no probe spec counts as timed, so isUntimed returns false and showsTimes
        // returns true. With an untimed spec, isUntimed is true and showsTimes is false.
        ProbeSpec probeSpec = owner.getEventSource().getSession().getProbeInfo().getProbeSpec();
        return probeSpec != null ? probeSpec.isUntimed() : false;
    }

    @Override
    public void updateFilters(boolean refresh) {

    }

    @Override
    public boolean isRecordable() {
        return false;
    }

    @Override
    public String getTypeDescription() {
        // The text comes from the panel's selected type, so it follows whatever the panel
        // currently has selected.
        return owner.getSelectedType().toString();
    }

    @Override
    protected boolean hasAggregationSelector() {
        return false;
    }

    @Override
    protected boolean showsSearchField() {
        return false;
    }

    @Override
    protected boolean showsQuickFilter() {
        return false;
    }

    @Override
    protected TreeContext getTreeContext() {
        return owner.getEventSource().getSession().getTreeSupport().getTreeContext();
    }

    @Override
    public void setHighlights(List<Highlight> highlighting) {
        // Updates the base view first, then forwards the same list to the panel's event source.
        super.setHighlights(highlighting);
        owner.getEventSource().setHighlights(highlighting);
    }

    @Override
    public boolean supportsComparison() {
        return false;
    }

    @Override
    public ActionSet getActionSet() {
        return owner.getEventSource().getSession().getActionSet();
    }

    @Override
    protected boolean showsViewHelp() {
        return false;
    }

    /**
     * Not final here, unlike the other two bases, so subclasses may override it. The order of
     * cancel, clear highlights, clear tree and then bind matters because bind fills a tree that
     * must start empty.
     */
    @Override
    public void update(boolean refresh) {
        cancelUpdate();
        setHighlights(CallTreeView.NO_HIGHLIGHTS);
        clearTree();
        bind(refresh, owner.getSelectedOption());
    }

    @Override
    public StatisticsUnit getStatisticsUnit() {
        return owner.getSelectedType();
    }

    @Override
    public CallTreeView getCallTreeView() {
        return this;
    }

    @Override
    public boolean isEmpty() {
        return getTree().getRowCount() == 0;
    }

    public HotspotSelectorPanel<?, ?> getOwner() {
        return owner;
    }
}
