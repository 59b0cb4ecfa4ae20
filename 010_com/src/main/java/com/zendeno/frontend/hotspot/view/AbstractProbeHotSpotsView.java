/*
 * Base for table-style probe hot-spot views embedded in a hotspot selector panel. The constructor
 * sets the title from the probe message bundle, and selectors, search, quick filter, view help and
 * analysis are turned off. Refreshing runs through the final update, which cancels pending work,
 * clears highlights and the tree, then calls the subclass's bind with the panel's selected option.
 * Highlights are mirrored into the panel's event source, and the statistics unit and type
 * description follow the panel's selected type.
 */
package com.zendeno.frontend.hotspot.view;

import com.zendeno.core.model.options.GroupingMode;
import com.zendeno.frontend.gui.common.Highlight;
import com.zendeno.frontend.statistics.view.StatisticsUnit;
import com.zendeno.frontend.ui.common.calltree.ViewSupport;
import com.zendeno.frontend.ui.tree.CallTreeView;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.k.h.hotspot.HotspotOption;
import com.zendeno.frontend.k.h.hotspot.HotspotSelectorPanel;
import com.zendeno.frontend.ui.probe.table.HotSpotTableBase;

import java.util.List;

public abstract class AbstractProbeHotSpotsView extends HotSpotTableBase implements ViewSupport {
    /**
     * Hosting panel, assigned only in the constructor.
     */
    private HotspotSelectorPanel<?, ?> owner;

    public AbstractProbeHotSpotsView(HotspotSelectorPanel<?, ?> owner) {
        super(owner.getEventSource().getSession());
        this.owner = owner;
        // The title is read from the probe message bundle under a fixed key.
        setTitle(ProbeMessages.getString("probe.hot.spots.view.title"));
    }

    /**
     * Called only from update, after the tree has been cleared.
     */
    protected abstract void bind(boolean refresh, HotspotOption hotspotOption);

    @Override
    protected void updateSelectors(boolean updateAttributes, boolean updateGrouping) {
    }

    @Override
    public void updateFilters(boolean refresh) {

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
    public void setHighlights(List<Highlight> highlighting) {
        // Updates the base view first, then the panel's event source, so both show the same
        // highlights.
        super.setHighlights(highlighting);
        owner.getEventSource().setHighlights(highlighting);
    }

    protected HotspotSelectorPanel<?, ?> getOwner() {
        return owner;
    }

    @Override
    public boolean supportsAnalysis() {
        return false;
    }

    /**
     * Final, so subclasses vary only what bind loads and cannot change the clear-then-bind order.
     */
    @Override
    public final void update(boolean refresh) {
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
    public String getTypeDescription() {
        return owner.getSelectedType().toString();
    }

    @Override
    public CallTreeView getCallTreeView() {
        return this;
    }

    @Override
    public boolean isEmpty() {
        // Empty when the tree has zero rows.
        return getTree().getRowCount() == 0;
    }

    @Override
    protected boolean isEmbedded() {
        return true;
    }

    @Override
    public GroupingMode getGroupingMode() {
        return GroupingMode.METHOD;
    }

    @Override
    protected boolean showsViewHelp() {
        return false;
    }
}
