/*
 * Turns the shared call-tree base into an embedded view driven by a hotspot selector panel. The
 * view's own thread and state selectors, search field, quick filter, status bar, toolbar and saved
 * state are switched off or left as empty hooks. Every refresh passes through update, which stops
 * pending work, clears highlights and the tree, then hands the panel's selected option to the
 * subclass's bind. Highlights are mirrored into the panel's event source, and the statistics unit
 * follows the panel's selected type.
 */
package com.zendeno.frontend.hotspot.view;

import com.zendeno.core.data.NodeRef;
import com.zendeno.core.data.ProfileNode;
import com.zendeno.core.model.events.ProbeEvent;
import com.zendeno.core.model.options.GroupingMode;
import com.zendeno.core.model.options.ProbeData;
import com.zendeno.frontend.gui.common.Highlight;
import com.zendeno.frontend.gui.common.nodes.MenuFactory;
import com.zendeno.frontend.statistics.view.StatisticsUnit;
import com.zendeno.frontend.threads.ThreadSelection;
import com.zendeno.frontend.ui.common.calltree.ViewSupport;
import com.zendeno.frontend.ui.tree.CallTreeView;
import com.zendeno.frontend.ui.common.tree.TreeMenu;
import com.zendeno.frontend.ui.probe.calltree.CallTreeBase;
import com.zendeno.frontend.k.h.hotspot.HotspotOption;
import com.zendeno.frontend.k.h.hotspot.HotspotSelectorPanel;

import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

public abstract class AbstractCallTreeView extends CallTreeBase implements ViewSupport {
    /**
     * Panel that hosts this view and is assigned once in the constructor. It supplies the session,
     * the selected option, the selected type and the event source that receives highlights.
     */
    private final HotspotSelectorPanel<?, ?> owner;

    public AbstractCallTreeView(HotspotSelectorPanel<?, ?> owner) {
        // The session is read through the owner's event source, so the owner must already have one
        // when this view is built.
        super(owner.getEventSource().getSession());
        this.owner = owner;
    }

    /**
     * Subclass hook that requests and shows data for the given option; update calls it only after
     * the tree has been cleared.
     */
    protected abstract void bind(boolean refresh, HotspotOption hotspotOption);

    @Override
    protected void updateSelectors(boolean updateAttributes, boolean updateGrouping) {
    }

    @Override
    protected boolean isEmbedded() {
        return true;
    }

    @Override
    public void updateThreadFilter(boolean refresh) {

    }

    @Override
    public boolean applyState(Properties properties) {
        // Returning false reports that no stored state was applied.
        return false;
    }


    @Override
    public void updateToolbar() {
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
    public void resetFilters() {
    }

    @Override
    public boolean isExcluded(String qualifiedMethodName) {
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
        // The base view is updated first, then the same list is forwarded to the event source so
        // the panel shows matching highlights.
        super.setHighlights(highlighting);
        owner.getEventSource().setHighlights(highlighting);
    }

    @Override
    protected boolean hasStatusBar() {
        return false;
    }

    @Override
    protected void addChildNodes(boolean expanded, ProfileNode child, List<ProfileNode> children, List<NodeRef> childRefs, boolean data) {
    }

    @Override
    protected void loadEvents(ProbeData data, Consumer<ProbeEvent> callback) {
    }

    @Override
    public void expandDefault() {
    }

    /**
     * Final, so subclasses change what is loaded only through bind and cannot change the
     * clear-then-bind order.
     */
    @Override
    public final void update(boolean refresh) {
        // Cancelling comes first so that any earlier update is stopped before the tree is cleared
        // and refilled.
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
        // Empty means the tree currently has zero rows; the request result is not consulted.
        return getTree().getRowCount() == 0;
    }

    @Override
    protected MenuFactory createMenuFactory() {
        return new TreeMenu(this);
    }

    @Override
    public GroupingMode getGroupingMode() {
        return GroupingMode.METHOD;
    }

    @Override
    public boolean supportsAnalysis() {
        return false;
    }

    protected HotspotSelectorPanel<?, ?> getOwner() {
        return owner;
    }

    @Override
    protected ThreadSelection getThreadSelection() {
        return threadSelection;
    }
}
